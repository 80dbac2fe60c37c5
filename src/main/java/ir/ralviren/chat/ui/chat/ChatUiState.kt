/*
 * Holds one immutable snapshot of the chat screen: the chat list, the open chat's messages, model
 * and capability choices, pending attachments, and status flags and notices. Every field has a
 * default, so ChatUiState() with no arguments is a complete starting state, and as a data class it
 * is changed by copy with only the altered fields.
 */
package ir.ralviren.chat.ui.chat

import ir.ralviren.chat.data.chat.ChatAttachmentPayload
import ir.ralviren.chat.data.chat.ManagedModelDto
import ir.ralviren.chat.data.chat.QuotaThrottleState
import ir.ralviren.chat.domain.chat.ModelPickMode
import ir.ralviren.chat.domain.chat.OutputKind

/**
 * The nullable fields (activeChatId, userId, error, planId, manualModelId, infoNotice,
 * quotaThrottle) start as null, while modelMode starts as AUTO and outputKind as TEXT.
 */
data class ChatUiState(
    val chats: List<ChatListItem> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
    val activeChatId: String? = null,
    val userId: String? = null,
    val loading: Boolean = false,
    val improving: Boolean = false,
    val error: String? = null,
    val models: List<ManagedModelDto> = emptyList(),
    val allowedCapabilities: List<String> = emptyList(),
    val premiumEnabled: Boolean = false,
    val planId: String? = null,
    val modelMode: ModelPickMode = ModelPickMode.AUTO,
    val manualModelId: String? = null,
    val selectedCapabilities: List<String> = emptyList(),
    val attachments: List<ChatAttachmentPayload> = emptyList(),
    val infoNotice: String? = null,
    val quotaThrottle: QuotaThrottleState? = null,
    val outputKind: OutputKind = OutputKind.TEXT
)
