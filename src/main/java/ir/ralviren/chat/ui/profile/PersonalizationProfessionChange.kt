/*
 * Adapts a single-text callback to the shared field handler, tagging each edit as PROFESSION.
 */
package ir.ralviren.chat.ui.profile

internal class PersonalizationProfessionChange(
    private val onFieldChange: (MemoryField, String) -> Unit,
) : (String) -> Unit {
    override fun invoke(text: String) {
        onFieldChange(MemoryField.PROFESSION, text)
    }
}
