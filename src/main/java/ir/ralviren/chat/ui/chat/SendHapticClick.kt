package ir.ralviren.chat.ui.chat

internal class SendHapticClick(
    private val view: android.view.View,
    private val onSend: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // The haptic fires before onSend, so feedback comes even if sending is slow.
        view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
        onSend()
    }
}
