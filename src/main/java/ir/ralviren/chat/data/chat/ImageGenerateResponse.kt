/*
 * Reply from image generation, decoded from JSON; every field is nullable with a null default, so
 * keys the reply leaves out decode as null.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class ImageGenerateResponse(
    val image_url: String? = null,
    val revised_prompt: String? = null,
    val model: String? = null,
    val error: String? = null,
    val message: String? = null
)
