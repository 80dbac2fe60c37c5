/*
 * Checks how MainActivity starts and how it follows connectivity, with no session at first. The
 * first test sees Welcome. It then registers through a second AppContainer over the same app data
 * and recreates the activity, so the kept session is checked behind a spinner before the shell
 * appears. The second test changes the shadowed ConnectivityManager's capabilities and calls its
 * callbacks by hand, making the offline banner appear and then go.
 */
package ir.ralviren.chat

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import ir.ralviren.chat.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val standIn = StandInRule(signedIn = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun withoutSessionWelcomeWithAKeptSessionTheShell() {
        // Welcome is ready once some node shows the sign-in text.
        compose.waitUntil(20_000) { compose.onAllNodesWithTextExists("ورود") }
        compose.onNodeWithText("ثبت‌نام").assertExists()

        // A session kept in the same app data: the next launch checks it behind the spinner, then
        // goes straight to the shell.
        runBlocking { AppContainer(app).registerUseCase(standIn.phone, StandInRule.PASSWORD) }
        // The block holds StubServer's monitor while the activity is recreated and the spinner is
        // asserted, so any server code that locks the same object waits until these checks are
        // done.
        synchronized(StubServer) {
            compose.activityRule.scenario.recreate()
            compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
            compose.onNodeWithText("ثبت‌نام").assertDoesNotExist()
        }
        // Once the monitor is released the session check can finish, and the shell's theme button
        // appears.
        compose.awaitText("تم: سیستم")
        compose.onNodeWithText("ثبت‌نام").assertDoesNotExist()
    }

    @Test
    fun offlineBannerFollowsTheSystem() {
        val banner = "اتصال اینترنت برقرار نیست"
        compose.awaitText("ورود")
        compose.onNodeWithText(banner).assertDoesNotExist()

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // The system reports the network without internet (Robolectric's own callbacks for that
        // change run first), then the network as lost.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        // Idling the main looper lets Robolectric's own callbacks for the capability change run
        // before onLost is sent by hand.
        shadowOf(Looper.getMainLooper()).idle()
        // onLost goes to every callback the app registered with the shadow manager.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        compose.awaitText(banner)

        // Restoring internet takes both the capability and an onAvailable call; the banner must
        // then disappear within 20 seconds.
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, online)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        compose.waitUntil(20_000) { !compose.onAllNodesWithTextExists(banner) }
    }
}
