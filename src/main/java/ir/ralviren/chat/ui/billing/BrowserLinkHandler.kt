/*
 * Adapts a Context into a URL callback that opens each link through openInBrowser.
 */
package ir.ralviren.chat.ui.billing

import android.content.Context
import ir.ralviren.chat.ui.util.openInBrowser

private class BrowserLinkHandler(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(url: String) {
        openInBrowser(context, url)
    }
}
