/*
 * Adapts a single-text callback to the shared field handler, tagging each edit as PREFERENCES.
 */
package ir.ralviren.chat.ui.profile

internal class PersonalizationPreferencesChange(
    private val onFieldChange: (MemoryField, String) -> Unit,
) : (String) -> Unit {
    override fun invoke(text: String) {
        onFieldChange(MemoryField.PREFERENCES, text)
    }
}
