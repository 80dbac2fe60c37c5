package ir.ralviren.chat.ui.hub

import ir.ralviren.chat.ui.chat.ChatListItem

/**
 * Lazy list key for chat rows.
 */
internal object HubChatKey : (ChatListItem) -> String {
    /**
     * The "chat-" prefix keeps this key from equalling a "pin-" or "proj-" key.
     */
    override fun invoke(it: ChatListItem): String = "chat-${it.id}"
}
