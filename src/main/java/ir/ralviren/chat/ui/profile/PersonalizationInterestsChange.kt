/*
 * Adapts a single-text callback to the shared field handler, tagging each edit as INTERESTS.
 */
package ir.ralviren.chat.ui.profile

internal class PersonalizationInterestsChange(
    private val onFieldChange: (MemoryField, String) -> Unit,
) : (String) -> Unit {
    override fun invoke(text: String) {
        onFieldChange(MemoryField.INTERESTS, text)
    }
}
