/*
 * Exercises the signed-in shell. StandInRule registers a fresh user before the activity starts, so
 * each test opens on the chat screen with its new-chat hint. The first test visits each bottom-bar
 * destination, checks that the theme choice outlasts recreation and paints the dark background,
 * then signs out and checks that the sign-out outlasts a relaunch. The second test renames a chat
 * and moves it between projects through the chat list's row menu. It reads the result back from
 * the server through another AppContainer's sync API. GraphicsMode NATIVE lets the window be drawn
 * into a real bitmap for the pixel check.
 */
package ir.ralviren.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ir.ralviren.chat.ui.theme.RalvirenColors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Jobs 4 and 8: the main shell and the chat list's row menu, signed in, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * The new-chat screen's hint; when it shows, the shell's chat destination is ready.
     */
    private val newChatHint = "پیام اول را بنویسید…"

    @Test
    fun destinationsThemeKeptAndLogOut() {
        compose.awaitText(newChatHint)
        // Each pair is a bottom-bar label and a text that only its screen shows; ending on the
        // chat destination leaves the shell where it began.
        listOf("هاب" to "هاب گفتگوها", "مصرف" to "مصرف و هزینه", "اشتراک" to "مقایسه پلن‌ها", "پروفایل" to "حساب کاربری", "گفتگو" to newChatHint)
            .forEach { (label, shown) ->
                compose.openDestination(label)
                compose.awaitText(shown)
            }

        // Clicking the label that is shown moves the theme from system to light, then to dark; the
        // click further down goes from dark back to system.
        compose.onNodeWithText("تم: سیستم").performClick()
        compose.onNodeWithText("تم: روشن").performClick()
        compose.onNodeWithText("تم: تیره").assertExists()
        // Seeing the dark label after recreation shows the choice outlived the activity instance.
        compose.activityRule.scenario.recreate()
        compose.awaitText("تم: تیره")
        // The screens paint the dark scheme's background under its light text.
        compose.openDestination("مصرف")
        compose.awaitText("مصرف و هزینه")
        // The title's window bounds give a point one pixel inside its top-left corner, where the
        // screen's background colour is expected.
        val corner = compose.onNodeWithText("مصرف و هزینه").fetchSemanticsNode().boundsInWindow
        val window = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // The decor view is drawn on the UI thread into an ARGB bitmap the size of the window.
        compose.runOnUiThread { window.draw(Canvas(shot)) }
        assertEquals(RalvirenColors.darkBackground.toArgb(), shot.getPixel(corner.left.toInt() + 1, corner.top.toInt() + 1))
        compose.onNodeWithText("تم: تیره").performClick()
        compose.onNodeWithText("تم: سیستم").assertExists()

        compose.openDestination("پروفایل")
        compose.awaitText("خروج از حساب")
        // Sign-out sits low on the profile screen, so it is scrolled into view first.
        compose.onNodeWithText("خروج از حساب").performScrollTo().performClick()
        compose.awaitText("سوالات متداول")
        // The session is gone from the app data too: a new launch stays on Welcome.
        compose.activityRule.scenario.recreate()
        compose.awaitText("سوالات متداول")
    }

    @Test
    fun chatMenuRenamesAndMovesAChat() {
        val sync = AppContainer(RuntimeEnvironment.getApplication()).chatSyncApi
        // serverProject runs a fresh sync and reads thread t-start, so the checks below see what
        // the server holds rather than what the UI shows.
        fun serverProject() = runBlocking { sync.sync() }.threads.first { it.id == "t-start" }.projectId
        // Every row shares the menu icon's content description; requiring an ancestor with the
        // title picks that chat's row.
        fun openMenu(title: String) =
            compose.onNode(hasContentDescription("گزینه‌های گفتگو") and hasAnyAncestor(hasText(title))).performClick()

        compose.awaitText(newChatHint)
        compose.onNodeWithText("گفتگوها").performClick()
        compose.awaitText("راهنمای شروع")

        openMenu("راهنمای شروع")
        compose.onNodeWithText("تغییر نام گفتگو").performClick()
        // hasSetTextAction targets the single editable field in the rename dialog; the title typed
        // there has spaces around it.
        compose.onNode(hasSetTextAction()).performTextReplacement("  راهنمای تازه ")
        compose.onNodeWithText("ذخیره").performClick()
        compose.awaitText("راهنمای تازه")

        openMenu("راهنمای تازه")
        // useUnmergedTree finds the project label even when it is merged into a parent node;
        // onFirst picks one node when the text appears more than once.
        compose.onAllNodesWithText("💼 کار", useUnmergedTree = true).onFirst().performClick()
        // The test polls sync for up to 20 seconds until the thread's projectId on the server is
        // p-work.
        compose.waitUntil(20_000) { serverProject() == "p-work" }

        openMenu("راهنمای تازه")
        // The no-project text may appear more than once, and the last matching node is the one
        // clicked.
        compose.onAllNodesWithText("بدون پروژه", useUnmergedTree = true).onLast().performClick()
        compose.waitUntil(20_000) { serverProject() == null }
        // After leaving its project the chat is still listed under its new name.
        compose.onNodeWithText("راهنمای تازه").assertExists()
    }
}
