/*
 * Serializable shape of one attachment: a name, a MIME type and string data.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatAttachmentPayload(
    val name: String,
    val mime: String,
    val data: String,
)
