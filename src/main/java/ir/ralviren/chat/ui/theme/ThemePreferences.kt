/*
 * Stores the user's ThemeChoice in a private SharedPreferences file under the enum's name and
 * reads it back. cycle steps from System to Light to Dark and then back to System.
 */
package ir.ralviren.chat.ui.theme

import android.content.Context

object ThemePreferences {
    private const val PREF = "ralviren_ui"
    private const val KEY = "theme_choice"

    /**
     * Names are matched exactly and are case-sensitive. A missing key or any other stored string
     * yields System.
     */
    fun read(context: Context): ThemeChoice = when (
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, ThemeChoice.System.name)
    ) {
        "Light" -> ThemeChoice.Light
        "Dark" -> ThemeChoice.Dark
        else -> ThemeChoice.System
    }

    fun write(context: Context, choice: ThemeChoice) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, choice.name).apply()
    }

    fun cycle(current: ThemeChoice): ThemeChoice = when (current) {
        ThemeChoice.System -> ThemeChoice.Light
        ThemeChoice.Light -> ThemeChoice.Dark
        ThemeChoice.Dark -> ThemeChoice.System
    }
}
