/*
 * Forwards each search text change to viewModel.setSearch unchanged.
 */
package ir.ralviren.chat.ui.hub

internal class HubSearchChangeHandler(
    private val viewModel: HubViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
                        viewModel.setSearch(query)
    }
}
