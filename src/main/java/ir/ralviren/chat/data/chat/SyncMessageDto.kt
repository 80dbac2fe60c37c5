/*
 * A serializable record of a message's id, role and content, all required strings.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class SyncMessageDto(
    val id: String,
    val role: String,
    val content: String,
)
