package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

/**
 * When absent from the input, kind decodes as "chat" and enabled as true.
 */
@Serializable
data class ManagedModelDto(
    val id: String,
    val label: String,
    val kind: String = "chat",
    val enabled: Boolean = true,
)
