/*
 * Supplies a stored progress fraction clamped to 0..1; for example, 1.4 yields 1.
 */
package ir.ralviren.chat.ui.billing

private class CurrentPlanProgress(
    private val pct: Float,
) : () -> Float {
    override fun invoke(): Float = pct.coerceIn(0f, 1f)
}
