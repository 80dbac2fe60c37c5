/*
 * Callback that selects its bound scope by passing scope.id to viewModel.selectScope.
 */
package ir.ralviren.chat.ui.hub

/**
 * Action selects a hub scope.
 */
internal class HubScopeSelectAction(
    private val viewModel: HubViewModel,
    private val scope: HubScope,
) : () -> Unit {
    override fun invoke() {
                                viewModel.selectScope(scope.id)
    }
}
