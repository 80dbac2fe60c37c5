/*
 * Runs the image-output and document-export jobs on the pro plan through MainActivity. The chain
 * sets the plan after StandInRule is ready and before the activity launches, so the first
 * entitlement load already sees pro. Each test drives the UI with the shared chat steps. It then
 * checks the server's copy through a separate AppContainer sync, and the bytes the app wrote to
 * MediaStore Downloads, caught by nextDownloads before the save is clicked.
 */
package ir.ralviren.chat.ui.chat

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ir.ralviren.chat.AppContainer
import ir.ralviren.chat.MainActivity
import ir.ralviren.chat.StandInRule
import ir.ralviren.chat.data.chat.MessageImageCodec
import ir.ralviren.chat.setPlan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Jobs 6 and 7: image output and document export, on the paid plan that test code sets. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsPaidPlanTest {
    private val standIn = StandInRule()
    /**
     * before() uses standIn.phone, so this resource must sit inside StandInRule in the chain and
     * run before the compose rule.
     */
    private val paid = object : ExternalResource() {
        override fun before() = setPlan(standIn.phone, "pro")
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(paid).around(compose)

    @Test
    fun imageIsGeneratedStoredShownAndSaved() {
        compose.waitForNewChat()
        compose.clickPill("عکس")
        compose.waitForText("تصویر مورد نظر را توصیف کنید…")
        compose.type("گربه روی دیوار")
        compose.clickSend()
        compose.waitForText("تصویر تولیدشده")
        compose.onNodeWithContentDescription("گربه روی دیوار").assertExists()

        // A separate AppContainer syncs straight from the server, independent of the activity's
        // state, so the stored thread and its last message can be read directly.
        val server = runBlocking { AppContainer(RuntimeEnvironment.getApplication()).chatSyncApi.sync() }
        val thread = server.threads.single { it.title == "گربه روی دیوار" }
        // The last message's content decodes into an image URL and a caption, and the caption must
        // equal the prompt.
        val (url, caption) = MessageImageCodec.decode(server.messages.getValue(thread.id).last().content)
        assertTrue(url!!.startsWith("/api/images/files/"))
        assertEquals("گربه روی دیوار", caption)

        // Streams are registered before the click, because the save's insert takes the next id and
        // needs a stream waiting for it.
        val saved = nextDownloads(1)
        compose.onNodeWithText("دانلود تصویر").performScrollTo().performClick()
        compose.waitForToasts(1)
        assertEquals("تصویر ذخیره شد", ShadowToast.getTextOfLatestToast())
        assertTrue(savedDownloads().single().matches(Regex("ralviren-image-\\d+\\.png")))
        assertEquals("\u0089PNG", String(saved[0].toByteArray().copyOf(4), Charsets.ISO_8859_1))
    }

    @Test
    fun documentToolsGiveButtonsThatSaveTheDocuments() {
        compose.waitForNewChat()
        compose.type("گزارش فروش را بنویس. سه بخش داشته باشد.")
        compose.clickPill("ابزار")
        // Turns on three export tools before sending, so the reply bubble carries three download
        // buttons.
        listOf("ساخت PDF", "ساخت Word", "صفحه فرود").forEach { compose.onNodeWithText(it).performClick() }
        compose.clickSend()
        compose.replyTo("گزارش فروش را بنویس. سه بخش داشته باشد.")

        // Three streams, for ids 1 to 3, receive the saves in the order the buttons are clicked.
        val saved = nextDownloads(3)
        listOf("دانلود PDF", "دانلود Word", "دانلود HTML").forEachIndexed { i, button ->
            // One busy flag covers all the bubble's buttons; it clears after each save.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText(button) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(button).performScrollTo().performClick()
            // Each save shows one toast, so the expected count is i + 1 after the i-th button.
            compose.waitForToasts(i + 1)
        }
        // File names come out in insert order, and the Word export is saved under a .doc name.
        assertEquals(listOf("ralviren-export.pdf", "ralviren-export.doc", "landing.html"), savedDownloads())
        // Checking the PDF magic bytes and an HTML heading tests the content, not only the file
        // names.
        assertEquals("%PDF", saved[0].toString(Charsets.ISO_8859_1).take(4))
        assertTrue(saved[2].toString(Charsets.UTF_8).contains("<h1>"))
    }
}
