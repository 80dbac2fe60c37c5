package ir.ralviren.chat.ui.navigation

sealed class AppDestination(val route: String) {
    data object Chat : AppDestination("chat")
    data object Hub : AppDestination("hub")
    data object Usage : AppDestination("usage")
    data object Billing : AppDestination("billing")
    data object Profile : AppDestination("profile")

    companion object {
        /**
         * Callers iterate in this order, so a new destination must be listed here as well as
         * declared. Built on each read, since the objects may not exist yet while this class loads.
         */
        val entries get() = listOf(Chat, Hub, Usage, Billing, Profile)
    }
}
