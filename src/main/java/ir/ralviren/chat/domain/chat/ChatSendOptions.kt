/*
 * Bundles the choices made for each send. The defaults mean automatic model choice, no manual
 * model, no capabilities, no attachments and text output.
 */
package ir.ralviren.chat.domain.chat

import ir.ralviren.chat.data.chat.ChatAttachmentPayload

data class ChatSendOptions(
    val mode: ModelPickMode = ModelPickMode.AUTO,
    val manualModelId: String? = null,
    val capabilities: List<String> = emptyList(),
    val attachments: List<ChatAttachmentPayload> = emptyList(),
    val outputKind: OutputKind = OutputKind.TEXT
)
