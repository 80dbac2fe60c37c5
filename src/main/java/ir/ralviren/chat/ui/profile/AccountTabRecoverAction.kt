/*
 * Opens a fixed account recovery page in the browser, using the Context captured when the action
 * was built.
 */
package ir.ralviren.chat.ui.profile

import android.content.Context
import ir.ralviren.chat.ui.util.openInBrowser

internal class AccountTabRecoverAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openInBrowser(
            context,
            "https://id.accounts.example/recover",
        )
    }
}
