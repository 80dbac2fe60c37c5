/*
 * Keeps five free-text user memory fields in a private SharedPreferences file and turns the filled
 * ones into one labelled text block. get reads every key, set writes all five in one editor batch,
 * and buildChatContext reads through get, so it sees whatever set last stored.
 */
package ir.ralviren.chat.data.user

import android.content.Context
import android.content.SharedPreferences

class UserMemoryStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Keys that are not stored come back as empty strings, so no field is ever null.
     */
    fun get(): UserMemoryDto = UserMemoryDto(
        globalInstructions = prefs.getString(KEY_GLOBAL, "") ?: "",
        bio = prefs.getString(KEY_BIO, "") ?: "",
        profession = prefs.getString(KEY_PROFESSION, "") ?: "",
        interests = prefs.getString(KEY_INTERESTS, "") ?: "",
        preferences = prefs.getString(KEY_PREFERENCES, "") ?: ""
    )

    fun set(memory: UserMemoryDto) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        prefs.edit()
            .putString(KEY_GLOBAL, memory.globalInstructions)
            .putString(KEY_BIO, memory.bio)
            .putString(KEY_PROFESSION, memory.profession)
            .putString(KEY_INTERESTS, memory.interests)
            .putString(KEY_PREFERENCES, memory.preferences)
            .apply()
    }

    /**
     * Each field is trimmed and dropped if blank. Each kept field becomes a fixed label line plus
     * its text, and the blocks are joined by blank lines. For example, only bio "x" and interests
     * " y " give two blocks, and all fields blank give an empty string.
     */
    fun buildChatContext(): String {
        val m = get()
        val blocks = buildList {
            m.globalInstructions.trim().takeIf { it.isNotEmpty() }?.let {
                add("دستورالعمل سراسری:\n$it")
            }
            m.bio.trim().takeIf { it.isNotEmpty() }?.let {
                add("معرفی خود:\n$it")
            }
            m.profession.trim().takeIf { it.isNotEmpty() }?.let {
                add("شغل / حوزه کاری:\n$it")
            }
            m.interests.trim().takeIf { it.isNotEmpty() }?.let {
                add("علایق:\n$it")
            }
            m.preferences.trim().takeIf { it.isNotEmpty() }?.let {
                add("ترجیحات پاسخ:\n$it")
            }
        }
        return blocks.joinToString("\n\n")
    }

    private companion object {
        const val PREFS = "ralviren_memory"
        const val KEY_GLOBAL = "global_instructions"
        const val KEY_BIO = "bio"
        const val KEY_PROFESSION = "profession"
        const val KEY_INTERESTS = "interests"
        const val KEY_PREFERENCES = "preferences"
    }
}
