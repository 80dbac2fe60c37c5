/*
 * Pairs a mode name with its request count and toman cost.
 */
package ir.ralviren.chat.ui.usage

data class ModeUsageRow(
    val mode: String,
    val requests: Int,
    val costToman: Int,
)
