/*
 * Callback that toggles its bound project by passing project.id to viewModel.toggleProject.
 */
package ir.ralviren.chat.ui.hub

/**
 * Action toggles a project.
 */
internal class HubToggleProjectAction(
    private val viewModel: HubViewModel,
    private val project: HubProjectRow,
) : () -> Unit {
    override fun invoke() {
                                viewModel.toggleProject(project.id)
    }
}
