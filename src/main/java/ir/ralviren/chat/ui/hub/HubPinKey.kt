package ir.ralviren.chat.ui.hub

import ir.ralviren.chat.ui.chat.ChatListItem

/**
 * Key for pinned chat rows.
 */
internal object HubPinKey : (ChatListItem) -> String {
    /**
     * "pin-" keeps a pinned chat's key distinct from its "chat-" row key.
     */
    override fun invoke(it: ChatListItem): String = "pin-${it.id}"
}
