/*
 * Drives MainActivity from the Welcome screen with no session. StandInRule(signedIn = false)
 * starts the server and reports a network before the compose rule launches the activity, so the
 * app opens on Welcome. The tests find buttons and fields by their Persian labels. They wait with
 * awaitText because replies arrive on OkHttp threads. The second test keeps one phone across a
 * recreated activity, so the user it registers in its first half is the one that later clashes and
 * then signs in.
 */
package ir.ralviren.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 2 and 3: Welcome to Auth, then register and sign in, through MainActivity as a guest. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    private val standIn = StandInRule(signedIn = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Welcome's buttons may sit below the visible area, so each one is scrolled into view before
     * the click.
     */
    private fun welcomeButton(word: String) = compose.onNodeWithText(word).performScrollTo().performClick()

    /**
     * On Auth the mode word is both the title and the submit button; requiring a click action
     * picks the button alone.
     */
    private fun submit(word: String) = compose.onNode(hasText(word) and hasClickAction()).performClick()

    private fun count(word: String) = compose.onAllNodesWithText(word).fetchSemanticsNodes().size

    @Test
    fun welcomeButtonsOpenAuthInTheirMode() {
        compose.awaitText("سوالات متداول")
        welcomeButton("ورود")
        compose.onNodeWithText("رمز عبور").assertExists()
        // Title and button both say the mode.
        assertEquals(2, count("ورود"))
        // Zero nodes with the other mode's word shows the screen opened in the chosen mode only.
        assertEquals(0, count("ثبت‌نام"))

        // Back returns to Welcome, so the second button is tried from the same starting screen.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.awaitText("سوالات متداول")
        welcomeButton("ثبت‌نام")
        compose.onNodeWithText("رمز عبور").assertExists()
        assertEquals(2, count("ثبت‌نام"))
        assertEquals(0, count("ورود"))
    }

    @Test
    fun registerAndSignInShowTheirErrors() {
        compose.awaitText("سوالات متداول")
        welcomeButton("ثبت‌نام")
        compose.onNodeWithText("شماره موبایل").performTextInput(standIn.phone)
        // Only the phone is filled, so this submit must give the required-field error. The next
        // submit, with the shared password, registers and reaches the shell, whose theme button
        // text marks a live session.
        submit("ثبت‌نام")
        compose.awaitText("شماره یا رمز عبور الزامی است")
        compose.onNodeWithText("رمز عبور").performTextInput(StandInRule.PASSWORD)
        submit("ثبت‌نام")
        compose.awaitText("تم: سیستم")

        // The same app without its session: the phone is taken, and a wrong password is refused.
        AppContainer(RuntimeEnvironment.getApplication()).apiClient.clearSession()
        // clearSession ran on a second AppContainer over the same app data, so the recreated
        // activity starts without a session while the server still holds the phone.
        compose.activityRule.scenario.recreate()
        compose.awaitText("سوالات متداول")
        welcomeButton("ثبت‌نام")
        compose.onNodeWithText("شماره موبایل").performTextInput(standIn.phone)
        compose.onNodeWithText("رمز عبور").performTextInput("wrong-123")
        submit("ثبت‌نام")
        compose.awaitText("این شماره قبلاً ثبت شده است.")

        compose.onNodeWithText("بازگشت").performClick()
        welcomeButton("ورود")
        // The fields still hold the phone and the wrong password typed under register, so sign-in
        // submits them without any new typing.
        submit("ورود")
        compose.awaitText("شماره یا رمز عبور نادرست است.")
        // The password stays hidden.
        compose.onNodeWithText("wrong-123").assertDoesNotExist()
        // performTextReplacement swaps the wrong password for the right one instead of appending
        // to it.
        compose.onNodeWithText("رمز عبور").performTextReplacement(StandInRule.PASSWORD)
        submit("ورود")
        compose.awaitText("تم: سیستم")
    }
}
