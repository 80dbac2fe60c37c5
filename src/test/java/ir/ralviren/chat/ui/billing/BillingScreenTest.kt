/*
 * Drives the subscription screen through MainActivity. It checks the free plan's usage line and
 * badges, then starts a checkout that may only open a VIEW intent at the server's pay path. Next
 * it switches the account to pro on the server behind the screen's back. A second checkout must
 * then be refused with a message and no intent, and reopening must show the pro limit and no buy
 * button.
 */
package ir.ralviren.chat.ui.billing

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ir.ralviren.chat.MainActivity
import ir.ralviren.chat.StandInRule
import ir.ralviren.chat.awaitText
import ir.ralviren.chat.openDestination
import ir.ralviren.chat.setPlan
import ir.ralviren.chat.ui.util.formatToman
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 11: plans and checkout, from the shell; the stand-in's payment never completes. */
@RunWith(RobolectricTestRunner::class)
class BillingScreenTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Leaving for the usage destination and coming back makes the screen show fresh plans and
     * usage. The method returns once the plan list heading is on screen.
     */
    private fun reopenBilling() {
        compose.openDestination("مصرف")
        compose.openDestination("اشتراک")
        compose.awaitText("پلن‌های موجود")
    }

    @Test
    fun plansCheckoutStaysUnpaidAndACurrentPlanIsRefused() {
        compose.awaitText("پیام اول را بنویسید…")
        compose.openDestination("اشتراک")
        compose.awaitText("پلن‌های موجود")
        // The free plan shows zero used of 20,000, in Persian digits and separator.
        compose.onNodeWithText("مصرف: ۰ از ۲۰٬۰۰۰").assertExists()
        compose.onNodeWithText("فعلی").assertExists()
        compose.onNodeWithText("پیشنهادی").assertExists()
        // The paid plan's price, in the comparison and on its card.
        assertEquals(2, compose.onAllNodesWithText(formatToman(299_000)).fetchSemanticsNodes().size)
        compose.onNodeWithText("• تولید تصویر").assertExists()

        compose.onNodeWithText("خرید با زرین‌پال").performScrollTo().performClick()
        compose.awaitText("پس از پرداخت به اپ برگردید")
        // The checkout hands the payment page to the system as a VIEW intent, and its URL must
        // start with the configured base URL plus /billing/pay/.
        val pay = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertTrue(pay.dataString, pay.dataString!!.startsWith(System.getProperty("ralviren.baseUrl") + "/billing/pay/"))

        reopenBilling()
        // Usage is unchanged after reopening, because the payment never completed.
        compose.onNodeWithText("مصرف: ۰ از ۲۰٬۰۰۰").assertExists()

        // Paid elsewhere while this screen still offers the plan: the server refuses a second checkout.
        setPlan(standIn.phone, "pro")
        compose.onNodeWithText("خرید با زرین‌پال").performScrollTo().performClick()
        compose.awaitText("پلن «حرفه‌ای» هم‌اکنون فعال است.")
        // The refusal starts no activity, so no second payment page opens.
        assertNull(shadowOf(app).nextStartedActivity)

        reopenBilling()
        // After reopening, the pro limit of 500,000 shows, and the buy button is gone because pro
        // is now the current plan.
        compose.onNodeWithText("مصرف: ۰ از ۵۰۰٬۰۰۰").assertExists()
        compose.onNodeWithText("خرید با زرین‌پال").assertDoesNotExist()
    }
}
