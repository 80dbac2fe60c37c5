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
