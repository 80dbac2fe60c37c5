/*
 * Wraps viewModel.refresh as a no-argument callback for retry controls.
 */
package ir.ralviren.chat.ui.hub

/**
 * Action refreshes hub data.
 */
internal class HubRetryRefreshAction(
    private val viewModel: HubViewModel,
) : () -> Unit {
    override fun invoke() {
                                viewModel.refresh()
    }
}
