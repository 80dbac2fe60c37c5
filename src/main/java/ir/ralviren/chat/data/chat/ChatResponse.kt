/*
 * Serializable chat reply with optional response text or error, both defaulting to null.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatResponse(
    val response: String? = null,
    val error: String? = null,
)
