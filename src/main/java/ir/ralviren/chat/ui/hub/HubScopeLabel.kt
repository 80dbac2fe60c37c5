/*
 * Composable label showing a scope's label followed by its count in parentheses, for example "Work
 * (3)".
 */
package ir.ralviren.chat.ui.hub

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Scope label with count.
 */
internal class HubScopeLabel(
    private val scope: HubScope,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                        Text("${scope.label} (${scope.count})")
    }
}
