/*
 * Holds one immutable snapshot of the hub screen. The defaults describe an idle, empty hub with
 * the "all" scope active.
 */
package ir.ralviren.chat.ui.hub

import ir.ralviren.chat.ui.chat.ChatListItem

data class HubUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val scopes: List<HubScope> = emptyList(),
    val activeScope: String = "all",
    val projects: List<HubProjectRow> = emptyList(),
    val allChats: List<ChatListItem> = emptyList(),
    val pinnedChats: List<ChatListItem> = emptyList(),
    val recentChats: List<ChatListItem> = emptyList(),
    val totalChats: Int = 0,
    val projectCount: Int = 0,
)
