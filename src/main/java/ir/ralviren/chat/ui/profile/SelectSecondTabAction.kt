/*
 * Selects tab index 1 by writing to the shared MutableIntState, which composables reading it
 * observe.
 */
package ir.ralviren.chat.ui.profile

import androidx.compose.runtime.MutableIntState

internal class SelectSecondTabAction(
    private val tabIndexState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        tabIndexState.intValue = 1
    }
}
