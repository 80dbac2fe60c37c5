/*
 * Click handler that gives a virtual-key haptic tap and then runs the send callback.
 */
package ir.ralviren.chat.ui.chat

import android.view.HapticFeedbackConstants
import android.view.View

internal class SendHapticClick(
    private val view: View,
    private val onSend: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        onSend()
    }
}
