/*
 * The start: launches MainActivity under Robolectric against the chat service stand-in
 * (StubServer) and prints what the first screen shows. Run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package ir.ralviren.chat.stub

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ir.ralviren.chat.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Set before any app class reads ApiConfig.
        val base = StubServer.start()
        System.setProperty("ralviren.baseUrl", base)
        System.setProperty("ralviren.exportBaseUrl", base)
        println("Chat service stand-in at $base")
        // The device reports a network with internet access, as a phone online would.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = composeRoot(activity.window.decorView) ?: error("MainActivity shows no Compose content")
        // The session check answers on a network thread; the main looper runs until the spinner
        // gives way to a screen.
        val deadline = System.currentTimeMillis() + 20_000
        var screen = read(root.semanticsOwner.unmergedRootSemanticsNode)
        while ((screen.spinner || screen.texts.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            screen = read(root.semanticsOwner.unmergedRootSemanticsNode)
        }
        println("First screen of MainActivity:")
        screen.texts.forEach { println("  $it") }
    }

    private class Screen(val texts: List<String>, val spinner: Boolean)

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun read(node: SemanticsNode): Screen {
        val texts = mutableListOf<String>()
        var spinner = false
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            if (n.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null) spinner = true
            n.children.forEach { walk(it) }
        }
        walk(node)
        return Screen(texts, spinner)
    }
}
