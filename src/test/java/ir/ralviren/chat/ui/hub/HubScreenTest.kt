/*
 * Drives the hub from the shell against seeded server data, covering scope chips and counts, the
 * header totals, the pinned section, project expansion and search. It also covers refreshing after
 * a chat is created outside the app, opening a chat, and starting one from an empty project. The
 * "all" count grows from 3, to 4 after the outside chat, to 5 after the new chat. The tall screen
 * keeps every list item composed, so counts and lookups see them without scrolling.
 */
package ir.ralviren.chat.ui.hub

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ir.ralviren.chat.AppContainer
import ir.ralviren.chat.MainActivity
import ir.ralviren.chat.StandInRule
import ir.ralviren.chat.awaitText
import ir.ralviren.chat.data.chat.CreateThreadRequest
import ir.ralviren.chat.openDestination
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 9: the hub, opened from the shell; a tall screen keeps the whole list composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HubScreenTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Counts the text nodes composed right now. Because the screen is tall, that covers the whole
     * list.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun scopesSearchProjectsOpenNewChatAndRefresh() {
        compose.awaitText("پیام اول را بنویسید…")
        compose.openDestination("هاب")
        // The shell's new chat and the two seeded ones.
        compose.awaitText("همه (3)")
        // The project chips show 2 chats without a project, 1 for work and 0 for study, and the
        // header reads 3 chats and 2 projects.
        listOf("بدون پروژه (2)", "💼 کار (1)", "📚 یادگیری (0)").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("۳ گفتگو · ۲ پروژه").assertExists()
        compose.onNodeWithText("سنجاق شده").assertExists()
        compose.onNodeWithText("📌").assertExists()

        // Expanding the project shows its chat beside the same chat in the recent list.
        assertEquals(1, count("برنامه هفته"))
        compose.onNodeWithText("کار").performClick()
        assertEquals(2, count("برنامه هفته"))

        // The search field is the only node with a set-text action. The query hides the chat that
        // doesn't match and the pinned section along with it.
        compose.onNode(hasSetTextAction()).performTextInput("برنامه")
        compose.onNodeWithText("راهنمای شروع").assertDoesNotExist()
        compose.onNodeWithText("سنجاق شده").assertDoesNotExist()

        // A chat started on another device shows after a refresh.
        runBlocking {
            // The thread is created on the server through a separate AppContainer, so the hub only
            // learns of it on refresh.
            AppContainer(RuntimeEnvironment.getApplication()).chatSyncApi.createThread(CreateThreadRequest(title = "برنامه ماه"))
        }
        compose.onNode(hasContentDescription("بازخوانی")).performClick()
        compose.awaitText("همه (4)")
        compose.onNodeWithText("برنامه ماه").assertExists()
        // Taps the first match, which opens the chat with its seeded content.
        compose.onAllNodesWithText("برنامه هفته").onFirst().performClick()
        compose.awaitText("۲. گزارش ماهانه")

        compose.openDestination("هاب")
        // The empty study scope shows the empty state and a new chat button, and starting a chat
        // from there returns to the chat screen.
        compose.onNodeWithText("📚 یادگیری (0)").performScrollTo().performClick()
        compose.onNodeWithText("هنوز گفتگویی ندارید").assertExists()
        compose.onNodeWithText("گفتگوی جدید").performClick()
        compose.awaitText("پیام اول را بنویسید…")
        compose.openDestination("هاب")
        compose.awaitText("همه (5)")
    }
}
