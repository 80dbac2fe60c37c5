/*
 * Names the five editable memory fields that text-change callbacks tag their edits with.
 */
package ir.ralviren.chat.ui.profile

enum class MemoryField {
    GLOBAL_INSTRUCTIONS,
    BIO,
    PROFESSION,
    INTERESTS,
    PREFERENCES,
}
