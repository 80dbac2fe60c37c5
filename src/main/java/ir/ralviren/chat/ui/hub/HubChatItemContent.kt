/*
 * Draws a chat row for a list index by passing the item at that index, the active chat id and the
 * open callback to HubChatCard.
 */
package ir.ralviren.chat.ui.hub

import androidx.compose.runtime.Composable

import ir.ralviren.chat.ui.chat.ChatListItem

/**
 * Chat row content.
 */
internal class HubChatItemContent(
    private val items: List<ChatListItem>,
    private val activeChatId: String?,
    private val onOpenChat: (ChatListItem) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
            // An index outside items throws IndexOutOfBoundsException.
            val chat = items[index]
            HubChatCard(
                chat,
                activeChatId,
                onOpenChat,
            )
    }
}
