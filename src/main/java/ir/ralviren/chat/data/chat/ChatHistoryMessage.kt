/*
 * Serializable role-and-content pair for one history entry in a request.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatHistoryMessage(
    val role: String,
    val content: String,
)
