package ir.ralviren.chat.ui.hub

/**
 * Hub row key for a project tile.
 */
internal object HubProjectKey : (HubProjectRow) -> String {
    /**
     * The "proj-" prefix keeps project keys distinct from chat and pin keys.
     */
    override fun invoke(it: HubProjectRow): String = "proj-${it.id}"
}
