package ir.ralviren.chat.ui.chat

import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ir.ralviren.chat.onAllNodesWithTextExists
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Steps the chat job tests share, on the app as MainActivity shows it. */
internal typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

internal fun AppRule.waitForText(text: String) = waitUntil(60_000) { onAllNodesWithTextExists(text) }

/** Waits for the new chat the shell opens, with what the plan allows loaded (the Tools pill). */
internal fun AppRule.waitForNewChat() {
    waitForText("پیام اول را بنویسید…")
    waitUntil(60_000) { onAllNodesWithText("ابزار").fetchSemanticsNodes().isNotEmpty() }
}

/** The message field (found by its text, since a locked field has no SetText action). */
internal fun AppRule.inputField() = onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))

internal fun AppRule.type(text: String) {
    inputField().performTextInput(text)
}

internal fun AppRule.clickSend() {
    onNodeWithContentDescription("ارسال").performClick()
}

/** Clicks a pill of the input bar, scrolling its row to it first. */
internal fun AppRule.clickPill(label: String) {
    onNodeWithText(label).performScrollTo().performClick()
}

/** The text of the reply the stand-in gave to [message] (its first line names the message). */
internal fun AppRule.replyTo(message: String): String {
    waitForText("پاسخ به «$message»")
    return onAllNodesWithText("پاسخ به «$message»", substring = true).onFirst()
        .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
}

/** Waits until [count] toasts were shown; the main looper runs only while compose idles. */
internal fun AppRule.waitForToasts(count: Int) = waitUntil(20_000) {
    waitForIdle()
    ShadowToast.shownToastCount() == count
}

/** Catches the bytes of the next [count] entries the app inserts into MediaStore Downloads. */
internal fun nextDownloads(count: Int): List<ByteArrayOutputStream> {
    val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
    resolver.setNextDatabaseIdForInserts(0)
    return (1..count).map { id ->
        ByteArrayOutputStream().also {
            resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/$id"), it)
        }
    }
}

/** Display names of what the app inserted into MediaStore Downloads, in order. */
internal fun savedDownloads(): List<String> =
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements
        .filter { it.uri == MediaStore.Downloads.EXTERNAL_CONTENT_URI }
        .map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }
