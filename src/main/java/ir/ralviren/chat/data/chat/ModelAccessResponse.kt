package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload omitting any of them still decodes.
 */
@Serializable
data class ModelAccessResponse(
    val models: List<ManagedModelDto> = emptyList(),
    val allowedCapabilities: List<String> = emptyList(),
    val premiumEnabled: Boolean = false,
    val planId: String? = null,
)

/**
 * A model makes images when the server says so by its kind, or when its id or label names an
 * image generator.
 */
fun isImageModelId(id: String, kind: String = "", label: String = ""): Boolean =
    kind == "image" || listOf("image", "dall-e", "imagen", "flux", "diffusion").any {
        id.contains(it, ignoreCase = true) || label.contains(it, ignoreCase = true)
    }
