/*
 * Serves as a text-change callback that accepts and discards every string.
 */
package ir.ralviren.chat.ui.profile

internal object AccountTabInputCallback : (String) -> Unit {
    override fun invoke(value: String) {
        // Input is ignored.
    }
}
