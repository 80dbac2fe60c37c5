/*
 * Selects tab index 0 by writing to the shared MutableIntState, which composables reading it
 * observe.
 */
package ir.ralviren.chat.ui.profile

import androidx.compose.runtime.MutableIntState

internal class SelectFirstTabAction(
    private val tabIndexState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        tabIndexState.intValue = 0
    }
}
