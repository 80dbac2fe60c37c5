/*
 * Drives MainActivity under Robolectric to the usage screen before and after one chat message is
 * sent. It checks the billing period label, the usage line, and the mode and model rows. The
 * expected token count and cost come from the usage API, so the checks hold whatever numbers the
 * service works out.
 */
package ir.ralviren.chat.ui.usage

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ir.ralviren.chat.AppContainer
import ir.ralviren.chat.MainActivity
import ir.ralviren.chat.StandInRule
import ir.ralviren.chat.awaitText
import ir.ralviren.chat.openDestination
import ir.ralviren.chat.ui.util.formatFaNumber
import ir.ralviren.chat.ui.util.formatToman
import java.time.YearMonth
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 10: usage, before and after a chat is sent from the shell. */
@RunWith(RobolectricTestRunner::class)
class UsageScreenTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes standIn the outer rule: its setup runs before the Compose rule launches
     * MainActivity, and its teardown runs after the activity is closed.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun periodModesAndModelsFollowASentChat() {
        compose.awaitText("پیام اول را بنویسید…")
        // waitUntil polls for up to 20,000 ms, so openDestination below runs only once this text
        // is on screen.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("ابزار").fetchSemanticsNodes().isNotEmpty() }
        compose.openDestination("مصرف")
        compose.awaitText("هنوز درخواستی ثبت نشده.")
        // The expected label is built from the current UTC month: the first day of that month,
        // then the first day of the next one.
        val month = YearMonth.now(ZoneOffset.UTC)
        compose.onNodeWithText("${month.atDay(1)} تا ${month.plusMonths(1).atDay(1)}").assertExists()
        // Before any request, usage reads zero against the quota.
        compose.onNodeWithText("مصرف: ۰ از ۲۰٬۰۰۰").assertExists()

        compose.openDestination("گفتگو")
        compose.onNode(hasSetTextAction()).performTextInput("سلام دنیا")
        compose.onNodeWithContentDescription("ارسال").performClick()
        compose.awaitText("پاسخ به «سلام دنیا»")

        compose.openDestination("مصرف")
        compose.awaitText("۱ درخواست")
        // The expected values are taken from the API rather than written down. The two !! make the
        // test fail at once if usage or its detail is missing.
        val detail = runBlocking { AppContainer(RuntimeEnvironment.getApplication()).usageApi.usage() }.usage!!.detail!!
        compose.onNodeWithText("مصرف: ${formatFaNumber(detail.tokensUsed)} از ۲۰٬۰۰۰").assertExists()
        compose.onNodeWithText("Auto").assertExists()
        compose.onNodeWithText("text-small").assertExists()
        // The one request's cost, on its mode row and its model row.
        assertEquals(2, compose.onAllNodesWithText(formatToman(detail.byModel.single().estimatedCostToman)).fetchSemanticsNodes().size)
        // After the request, the empty-state text must be gone.
        compose.onNodeWithText("هنوز درخواستی ثبت نشده.").assertDoesNotExist()
    }
}
