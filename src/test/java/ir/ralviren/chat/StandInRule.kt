package ir.ralviren.chat

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import ir.ralviren.chat.stub.StubServer
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Points the app at the stand-in server (before any app class reads ApiConfig), reports a network
 * with internet access, and, when [signedIn], registers a new user through the app's own
 * AppContainer so MainActivity starts on the main shell. Put it outside the compose rule.
 */
class StandInRule(private val signedIn: Boolean = true) : ExternalResource() {
    val phone = "0912" + (1_000_000 + counter.incrementAndGet()).toString().takeLast(7)

    override fun before() {
        val base = StubServer.start()
        System.setProperty("ralviren.baseUrl", base)
        System.setProperty("ralviren.exportBaseUrl", base)
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        if (signedIn) {
            runBlocking { AppContainer(RuntimeEnvironment.getApplication()).registerUseCase(phone, PASSWORD) }
        }
    }

    companion object {
        const val PASSWORD = "secret-123"
        private val counter = java.util.concurrent.atomic.AtomicInteger((System.nanoTime() % 100_000).toInt())
    }
}

/** Sets a stand-in user's plan in memory; test code only, as no request of the app can. */
fun setPlan(phone: String, planId: String) = synchronized(StubServer) {
    val user = StubServer.users.getValue(phone)
    user.planId = StubServer.plans.first { it.id == planId }.id
    user.planExpiresAt = if (planId == "free") null else Instant.now().plus(Duration.ofDays(30))
}
