/*
 * Serializable body where role and content are required, while id is optional and defaults to
 * null.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class AppendMessageRequest(
    val id: String? = null,
    val role: String,
    val content: String,
)
