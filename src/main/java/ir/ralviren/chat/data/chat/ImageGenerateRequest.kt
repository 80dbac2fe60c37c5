/*
 * Request body for image generation, serialized to JSON; mode and model are optional and default
 * to null.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class ImageGenerateRequest(
    val prompt: String,
    val user_id: String,
    val mode: String? = null,
    val model: String? = null
)
