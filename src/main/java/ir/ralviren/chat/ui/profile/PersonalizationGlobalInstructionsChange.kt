/*
 * Forwards each edited text to the shared field handler tagged as GLOBAL_INSTRUCTIONS, so one
 * handler can serve several fields.
 */
package ir.ralviren.chat.ui.profile

internal class PersonalizationGlobalInstructionsChange(
    private val onFieldChange: (MemoryField, String) -> Unit,
) : (String) -> Unit {
    override fun invoke(text: String) {
        onFieldChange(MemoryField.GLOBAL_INSTRUCTIONS, text)
    }
}
