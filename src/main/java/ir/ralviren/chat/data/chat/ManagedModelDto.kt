package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

/**
 * When absent from the input, kind decodes as "chat" and enabled as true; displayName falls back to
 * label, backendId to id, and priceLabel to empty.
 */
@Serializable
data class ManagedModelDto(
    val id: String,
    val label: String,
    val kind: String = "chat",
    val enabled: Boolean = true,
    val displayName: String = label,
    val priceLabel: String = "",
    val backendId: String = id,
)
