/*
 * Wraps viewModel.refresh as a no-argument callback for refresh controls.
 */
package ir.ralviren.chat.ui.hub

/**
 * Action refreshes hub data.
 */
internal class HubRefreshAction(
    private val viewModel: HubViewModel,
) : () -> Unit {
    override fun invoke() {
                        viewModel.refresh()
    }
}
