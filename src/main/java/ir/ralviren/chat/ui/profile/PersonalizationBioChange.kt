/*
 * Adapts a single-text callback to the shared field handler, tagging each edit as BIO.
 */
package ir.ralviren.chat.ui.profile

internal class PersonalizationBioChange(
    private val onFieldChange: (MemoryField, String) -> Unit,
) : (String) -> Unit {
    override fun invoke(text: String) {
        onFieldChange(MemoryField.BIO, text)
    }
}
