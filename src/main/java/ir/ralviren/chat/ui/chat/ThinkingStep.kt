/*
 * One progress stage with an id, display label and dwell time in milliseconds.
 */
package ir.ralviren.chat.ui.chat

data class ThinkingStep(
    val id: String,
    val label: String,
    val dwellMs: Long,
)
