/*
 * Carries one chat message and its user id; every other field is optional and defaults to null.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

/**
 * Property names become the JSON keys as written, and fields left at their defaults are omitted
 * unless the Json instance sets encodeDefaults.
 */
@Serializable
data class ChatRequest(
    val message: String,
    val user_id: String,
    val mode: String? = null,
    val model: String? = null,
    val project_id: String? = null,
    val thread_id: String? = null,
    val user_message_id: String? = null,
    val instructions: String? = null,
    val history: List<ChatHistoryMessage>? = null,
    val capabilities: List<String>? = null,
    val attachments: List<ChatAttachmentPayload>? = null,
)
