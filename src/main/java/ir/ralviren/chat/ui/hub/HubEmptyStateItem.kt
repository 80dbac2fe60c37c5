/*
 * Shows the empty hub card with a localized title, hint and action label, and wires its action
 * straight to the new-chat callback.
 */
package ir.ralviren.chat.ui.hub

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ir.ralviren.chat.R

/**
 * Empty hub state card.
 */
internal class HubEmptyStateItem(
    private val onNewChat: () -> Unit,
) {
    @Composable
    operator fun invoke() {
            // stringResource reads resources inside composition, so the labels update when a
            // configuration change triggers recomposition.
            HubEmptyState(
                title = stringResource(R.string.ralviren_hub_empty_title),
                hint = stringResource(R.string.ralviren_hub_empty_hint),
                actionLabel = stringResource(R.string.ralviren_new_chat),
                onAction = onNewChat,
            )
    }
}
