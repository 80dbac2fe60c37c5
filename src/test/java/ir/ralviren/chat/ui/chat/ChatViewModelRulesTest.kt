/*
 * Drives ChatViewModel directly, with no UI, to check the order of send's checks. A missing user
 * is reported before a tool that needs a file, and nothing is sent on either failure. A send with
 * an attachment then goes through, clears the attachment and keeps the tool selected. idleUntil
 * pumps the main looper, so work posted there runs between polls.
 */
package ir.ralviren.chat.ui.chat

import android.os.Looper
import ir.ralviren.chat.AppContainer
import ir.ralviren.chat.StandInRule
import ir.ralviren.chat.data.chat.ChatAttachmentPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatViewModelRulesTest {
    @get:Rule
    val standIn = StandInRule()

    /** Runs the main looper until [done] holds; answers arrive on OkHttp threads. */
    private fun idleUntil(vm: ChatViewModel, done: () -> Boolean) {
        // Polls every 5 ms for up to 20 seconds, and a timeout reports the whole current state.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out: ${vm.state.value}" }
            Thread.sleep(5)
        }
    }

    @Test
    fun sendRejectsAMissingUserFirstThenAToolThatNeedsAFile() {
        val vm = AppContainer(RuntimeEnvironment.getApplication()).chatViewModel()
        vm.refreshEntitlements()
        // Waits until the allowed capabilities have loaded before selecting analyze_file.
        idleUntil(vm) { vm.state.value.allowedCapabilities.isNotEmpty() }
        vm.toggleCapability("analyze_file")

        // Both checks fail; only the first, the missing user, is reported and nothing is sent.
        vm.send("t-start", "سلام")
        assertEquals("کاربر شناسایی نشد", vm.state.value.error)

        vm.initialSync()
        // After the initial sync the user is known, so the same send now fails on the file check
        // instead.
        idleUntil(vm) { !vm.state.value.loading && vm.state.value.chats.isNotEmpty() }
        vm.send("t-start", "سلام")
        assertEquals("ابزار «تحلیل فایل» نیاز به پیوست فایل دارد. اول فایل را ضمیمه کنید.", vm.state.value.error)
        assertTrue(vm.state.value.messages.isEmpty() && !vm.state.value.loading)

        // With a file attached the send goes through; success clears the file, the tool stays.
        vm.addAttachment(ChatAttachmentPayload("a.txt", "text/plain", "2LPZhNin2YU="))
        vm.send("t-start", "سلام")
        // loading is already true when send returns, before any answer has arrived.
        assertTrue(vm.state.value.loading)
        idleUntil(vm) { !vm.state.value.loading }
        assertEquals(null, vm.state.value.error)
        assertTrue(vm.state.value.messages.any { it.role == "assistant" && it.content.contains("a.txt") })
        assertTrue(vm.state.value.attachments.isEmpty())
        assertEquals(listOf("analyze_file"), vm.state.value.selectedCapabilities)
    }
}
