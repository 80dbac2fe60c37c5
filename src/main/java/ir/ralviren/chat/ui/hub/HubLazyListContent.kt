/*
 * Builds the hub screen's lazy column as a function object that a LazyColumn can take as its
 * content. Each call reads the current HubUiState and emits the sections in a fixed order:
 * projects (only in the "all" scope), pinned chats, the summary, then recent chats or an empty
 * placeholder, then the footer note. Chat taps go to onOpenChat, and project cards call
 * vm.toggleProject with the row id.
 */
package ir.ralviren.chat.ui.hub

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

// Content of the hub screen's LazyColumn: projects, pinned chats, summary and recent chats.
internal class HubLazyListContent(
    private val state: State<HubUiState>,
    private val activeChatId: String?,
    private val onOpenChat: (String) -> Unit,
    private val vm: HubViewModel,
    private val onNewChat: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // This is an exact string match, so any other scope hides the projects section along with
        // its closing title.
        val isAllScope = state.value.activeScope == "all"
        if (isAllScope && state.value.projects.isNotEmpty()) {
            lazyColumn.item { HubSectionTitle("پروژه‌های من") }
            // Each list is held in a local so that the key and content lambdas index the same list
            // the count came from.
            val projects = state.value.projects
            lazyColumn.items(
                count = projects.size,
                key = { index -> projects[index].id },
                contentType = { null },
                itemContent = { index ->
                    val row = projects[index]
                    HubProjectCard(row, activeChatId, { vm.toggleProject(row.id) }, onOpenChat)
                },
            )
            // This second title appears only together with the projects section.
            lazyColumn.item { HubSectionTitle("گفتگوهای شخصی") }
        }
        if (state.value.pinnedChats.isNotEmpty()) {
            lazyColumn.item { HubSectionTitle("سنجاق شده") }
            val pinnedChats = state.value.pinnedChats
            lazyColumn.items(
                count = pinnedChats.size,
                key = { index -> pinnedChats[index].id },
                contentType = { null },
                itemContent = { index -> HubChatCard(pinnedChats[index], activeChatId, onOpenChat) },
            )
        }
        lazyColumn.item {
            hubSummary(state)
        }
        // A placeholder replaces the chat list only when both lists are empty. With pinned chats
        // present and none recent, the items call below adds zero rows.
        if (state.value.pinnedChats.isEmpty() && state.value.recentChats.isEmpty()) {
            lazyColumn.item { hubEmptyChats(onNewChat) }
        } else {
            val recentChats = state.value.recentChats
            lazyColumn.items(
                count = recentChats.size,
                key = { index -> recentChats[index].id },
                contentType = { null },
                itemContent = { index -> HubChatCard(recentChats[index], activeChatId, onOpenChat) },
            )
        }
        lazyColumn.item {
            HubFooterNote()
        }
    }
}
