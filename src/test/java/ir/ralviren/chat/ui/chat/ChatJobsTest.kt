/*
 * Runs the free-plan chat jobs through MainActivity. They cover sending with history, project
 * instructions, personalization and web search, and editing a message then improving the prompt.
 * They also cover how the Premium and manual pills follow plan changes, attaching a picked file,
 * and the over-quota banner. The server builds each reply from what the request carried, so
 * substring checks on the reply show what the app sent. Plan changes are made with setPlan and
 * picked up by leaving the chat destination and coming back.
 */
package ir.ralviren.chat.ui.chat

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.ralviren.chat.MainActivity
import ir.ralviren.chat.StandInRule
import ir.ralviren.chat.data.user.UserMemoryDto
import ir.ralviren.chat.data.user.UserMemoryStore
import ir.ralviren.chat.onAllNodesWithTextExists
import ir.ralviren.chat.openDestination
import ir.ralviren.chat.setPlan
import ir.ralviren.chat.stub.StubServer
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 5: the chat, on the free plan, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sendCarriesHistoryProjectInstructionsAndMemoryShowsStepsAndCopiesReply() {
        // A bio stored before launch makes personalization part of every request, and the reply
        // later names it among the instruction sources.
        UserMemoryStore(app).set(UserMemoryDto(bio = "برنامه‌نویس اندروید"))
        compose.waitForNewChat()
        compose.onNodeWithText("گفتگوها").performClick()
        compose.waitForText("برنامه هفته")
        // Opens a seeded project chat that already holds two messages, so both its history and the
        // project instructions go with the send.
        compose.onNodeWithText("برنامه هفته").performClick()
        compose.waitForText("۲. گزارش ماهانه")

        compose.type("جلسه فردا را خلاصه کن")
        compose.clickPill("ابزار")
        // Selecting web search adds a searching step to the progress shown while the reply is
        // pending.
        compose.onNodeWithText("جستجوی وب").performClick()
        // The stand-in answers nothing while its lock is held, so the steps show in turn.
        synchronized(StubServer) {
            compose.clickSend()
            compose.waitForText("در حال پردازش درخواست...")
            compose.waitForText("در حال جستجو در اینترنت...")
        }
        val reply = compose.replyTo("جلسه فردا را خلاصه کن")
        // The reply must echo two prior messages and the last user question, name both instruction
        // sources, and mention the web search.
        assertTrue(reply, reply.contains("این گفتگو 2 پیام پیشین دارد؛ پرسش پیشین شما: «کارهای این هفته را فهرست کن.»"))
        assertTrue(reply, reply.contains("دستورالعمل‌ها در نظر گرفته شد (شخصی‌سازی کاربر، دستورالعمل پروژه)"))
        assertTrue(reply, reply.contains("جستجوی وب برای"))
        // The progress line is gone once the reply has arrived.
        assertFalse(compose.onAllNodesWithTextExists("در حال پردازش درخواست..."))

        // The last copy button belongs to the newest reply. The clipboard must hold exactly the
        // reply text, and the button's label must change to the copied state.
        compose.onAllNodesWithContentDescription("کپی پاسخ").onLast().performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(reply, clip)
        compose.onNodeWithContentDescription("کپی شد").assertExists()
    }

    @Test
    fun editTruncatesAndPrefillsThenImproveRewritesTheInput() {
        compose.waitForNewChat()
        compose.type("سلام")
        compose.clickSend()
        compose.replyTo("سلام")

        // Editing the only message drops it and its reply, which brings back the empty-chat hint,
        // and puts the message's text back in the input.
        compose.onNodeWithContentDescription("ویرایش پیام").performClick()
        compose.waitForText("پیام اول را بنویسید…")
        compose.inputField().assertTextEquals("سلام")

        compose.clickPill("بهبود پرامپت")
        // Improve prompt rewrites the input in place. The wait polls the field's text until the
        // rewritten opening appears, with up to 20 seconds.
        compose.waitUntil(20_000) { input().startsWith("سلام. زمینه، هدف و مخاطب «سلام» را در نظر بگیر.") }
        val improved = input()
        compose.clickSend()
        // The truncated exchange is no longer history of the chat, nor does it come back with the sync.
        assertFalse(compose.replyTo(improved.take(120)).contains("پیام پیشین"))
        compose.type("کدام کوتاه‌تر است؟")
        compose.clickSend()
        val next = compose.replyTo("کدام کوتاه‌تر است؟")
        // Only the improved message and its reply count as history now, which makes two prior
        // messages, not four.
        assertTrue(next, next.contains("این گفتگو 2 پیام پیشین دارد"))
    }

    @Test
    fun premiumManualAndToolsFollowThePlan() {
        compose.waitForNewChat()
        // On the free plan there is no Premium or manual pill, the image pill is disabled, and the
        // tools list has no landing page.
        compose.onAllNodesWithText("Premium").assertCountEquals(0)
        compose.onAllNodesWithText("دستی").assertCountEquals(0)
        compose.onNodeWithText("عکس").assertIsNotEnabled()
        compose.clickPill("ابزار")
        compose.waitForText("ساخت PDF")
        compose.onAllNodesWithText("صفحه فرود").assertCountEquals(0)

        // Coming back to Chat reloads what the plan allows.
        setPlan(standIn.phone, "pro")
        compose.openDestination("مصرف")
        compose.openDestination("گفتگو")
        compose.waitForText("Premium")
        compose.clickPill("دستی")
        compose.waitForText("مدل بزرگ")
        // On pro the manual model list offers the large model but not the image model.
        compose.onAllNodesWithText("تصویرساز").assertCountEquals(0)
        compose.onNodeWithText("مدل بزرگ").performClick()
        compose.type("یک")
        compose.clickSend()
        compose.waitForText("مدل بزرگ — پاسخ به «یک»")
        // Premium also answers with the large model, as the reply prefix shows.
        compose.clickPill("Premium")
        compose.type("دو")
        compose.clickSend()
        compose.waitForText("مدل بزرگ — پاسخ به «دو»")

        // A downgrade drops Premium back to Auto with a notice.
        setPlan(standIn.phone, "free")
        compose.openDestination("مصرف")
        compose.openDestination("گفتگو")
        compose.waitForText("حالت Premium در پلن فعلی شما فعال نیست.")
        compose.onAllNodesWithText("Premium").assertCountEquals(0)
        compose.type("سه")
        compose.clickSend()
        // After the downgrade the reply comes from the light model again.
        compose.waitForText("مدل سبک — پاسخ به «سه»")
    }

    @Test
    fun pickedFileIsAttachedAndSent() {
        compose.waitForNewChat()
        // A real file in the cache directory is returned from the picker as a file URI.
        val file = File(app.cacheDir, "notes.txt").apply { writeText("سطر اول\nسطر دوم\n") }
        compose.onNodeWithContentDescription("پیوست فایل").performClick()
        val activity = shadowOf(compose.activity)
        // The attach button must launch a GET_CONTENT picker for a result. The test answers that
        // picker directly with RESULT_OK and the file's URI.
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Once the URI has been read, the chip with the file's name shows.
        compose.waitForText("📎 notes.txt")

        compose.type("این فایل را بخوان")
        compose.clickSend()
        val reply = compose.replyTo("این فایل را بخوان")
        // The reply reports the file's name, the type application/octet-stream and the exact byte
        // length, so the whole file went out with the request.
        assertTrue(reply, reply.contains("پیوست «notes.txt» (application/octet-stream، ${file.length()} بایت)"))
        // A successful send clears the attachment chip.
        assertFalse(compose.onAllNodesWithTextExists("📎 notes.txt"))
    }

    @Test
    fun overQuotaShowsOneBannerCountingDownToTheRetryTimeAndLocksInput() {
        // A long personalization goes with each request, so one message uses the free quota.
        UserMemoryStore(app).set(UserMemoryDto(globalInstructions = "x".repeat(80_000)))
        compose.waitForNewChat()
        compose.type("یک")
        compose.clickSend()
        // The first message is answered within the quota, and the second runs past the limit.
        compose.replyTo("یک")
        compose.type("دو")
        compose.clickSend()
        compose.waitForText("آزاد شدن تا")

        val banner = compose.onAllNodesWithText("سقف توکن پلن شما در این دوره تمام شده است.", substring = true)
        // Exactly one banner must show the quota text.
        banner.assertCountEquals(1)
        val text = banner.onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        // The quota is expected to reset at midnight UTC on the first day of next month. For
        // example, 10 days and 5 hours ahead is 882,000 s, and the banner must read within 120 s
        // of that after the minute-level rounding.
        val retryAt = YearMonth.now(ZoneOffset.UTC).plusMonths(1).atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC)
        val expected = Duration.between(Instant.now(), retryAt).seconds
        assertTrue(text, abs(shownSeconds(text.substringAfter("آزاد شدن تا ")) - expected) < 120)
        compose.inputField().assertIsNotEnabled()
    }

    /**
     * Reads the field through EditableText, which a disabled field still exposes.
     */
    private fun input() = compose.inputField().fetchSemanticsNode()
        .config[SemanticsProperties.EditableText].text

    /** Seconds in the banner's "H ساعت و M دقیقه", "M دقیقه و S ثانیه" or "S ثانیه". */
    private fun shownSeconds(shown: String): Long {
        // Collects every run of digits in order. For example, "2 ساعت و 5 دقیقه" gives [2, 5], so
        // 2 × 3600 + 5 × 60 = 7,500 s, and "3 دقیقه و 20 ثانیه" gives 3 × 60 + 20 = 200 s.
        val n = Regex("\\d+").findAll(shown).map { it.value.toLong() }.toList()
        return when {
            "ساعت" in shown -> n[0] * 3600 + n[1] * 60
            "دقیقه" in shown -> n[0] * 60 + n[1]
            else -> n[0]
        }
    }
}
