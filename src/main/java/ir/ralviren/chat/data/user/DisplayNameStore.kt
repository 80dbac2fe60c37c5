/*
 * Keeps the display name in app-private preferences; set stores it trimmed and get reads it back.
 */
package ir.ralviren.chat.data.user

import android.content.Context
import android.content.SharedPreferences

/** Persists the user's display name. */
class DisplayNameStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing or whitespace-only value both yield null, so an empty name reads as unset.
     */
    fun get(): String? = prefs.getString(KEY, null)?.takeIf { it.isNotBlank() }

    fun set(name: String) {
        prefs.edit().putString(KEY, name.trim()).apply()
    }

    private companion object {
        const val PREFS = "ralviren_profile"
        const val KEY = "display_name"
    }
}
