/*
 * Picks the chat section title from the active scope in the UI state and shows it through
 * HubSectionTitle.
 */
package ir.ralviren.chat.ui.hub

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import ir.ralviren.chat.R

/**
 * Chat section header, titled after the active scope.
 */
internal class HubSectionHeaderItem(
    private val state: State<HubUiState>,
) {
    @Composable
    operator fun invoke() {
            // For example, activeScope "inbox" gives the inbox string, and a matching id gives
            // that scope's label. "all", or an id absent from scopes, gives the recent-chats
            // string.
            val sectionTitle = when {
                state.value.activeScope == "inbox" -> stringResource(R.string.ralviren_inbox_chats)
                state.value.activeScope != "all" -> {
                    state.value.scopes.find { it.id == state.value.activeScope }?.label
                        ?: stringResource(R.string.ralviren_hub_recent_chats)
                }
                else -> stringResource(R.string.ralviren_hub_recent_chats)
            }
            HubSectionTitle(sectionTitle)
    }
}
