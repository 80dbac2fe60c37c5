/*
 * Immutable row data for one hub project; its chats default to an empty list and the row to
 * collapsed.
 */
package ir.ralviren.chat.ui.hub

import ir.ralviren.chat.ui.chat.ChatListItem

data class HubProjectRow(
    val id: String,
    val name: String,
    val icon: String,
    val chatCount: Int,
    val chats: List<ChatListItem> = emptyList(),
    val expanded: Boolean = false
)
