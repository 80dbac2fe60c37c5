package ir.ralviren.chat.ui.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Opens the url in the user's browser; a device with no browser gets a short notice instead of a
 * crash.
 */
fun openInBrowser(context: Context, url: String) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "مرورگری برای باز کردن پیوند پیدا نشد", Toast.LENGTH_SHORT).show()
    }
}
