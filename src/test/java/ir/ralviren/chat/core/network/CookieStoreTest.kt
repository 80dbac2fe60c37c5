/*
 * Tests CookieStore over the "cookies" SharedPreferences. Persistent cookies are kept there as
 * JSON under persistent_cookies, and session cookies live only in the store instance. A new
 * CookieStore over the same prefs plays the part of a new process. The tests cover how a cookie
 * key replaces an earlier one across the two kinds, how expiry drops cookies, how host-only flags
 * and paths survive a reload, and how unreadable stored data is skipped or cleared.
 */
package ir.ralviren.chat.core.network

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CookieStoreTest {
    /**
     * Robolectric resets app data between tests, so each test starts with empty prefs.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val url = "https://example.com/".toHttpUrl()
    /**
     * One hour ahead, so cookies built with the default expiry are persistent and still alive.
     */
    private val future = System.currentTimeMillis() + 3_600_000

    /**
     * A null expiresAt leaves the builder without expiry, which makes a session cookie; domain()
     * makes a domain cookie, so subdomains match too.
     */
    private fun cookie(name: String, value: String, expiresAt: Long? = future, path: String = "/") =
        Cookie.Builder().name(name).value(value).domain("example.com").path(path)
            .apply { if (expiresAt != null) expiresAt(expiresAt) }.build()

    /**
     * values maps name to value, so it is used only where each name appears once for the url.
     */
    private fun CookieStore.values(url: okhttp3.HttpUrl = this@CookieStoreTest.url) =
        load(url).associate { it.name to it.value }

    @Test
    fun sessionCookiesStayInMemoryReplaceStoredOnesAndWin() {
        val store = CookieStore(prefs)
        store.save(url, listOf(cookie("sid", "s", expiresAt = null), cookie("keep", "p")))
        assertEquals(mapOf("sid" to "s", "keep" to "p"), store.values())
        // A new store (a new process) sees only the persistent cookie.
        assertEquals(mapOf("keep" to "p"), CookieStore(prefs).values())

        // A session cookie with the same key removes the stored persistent one.
        store.save(url, listOf(cookie("keep", "s2", expiresAt = null)))
        // The session replacement also removed the stored entry, so a fresh store loads nothing.
        assertEquals(emptyMap<String, String>(), CookieStore(prefs).values())

        // Stored again as persistent, it replaces the session entry in this process too.
        store.save(url, listOf(cookie("keep", "p3")))
        // sid stays, which shows that only a cookie with the same key is replaced.
        assertEquals(mapOf("sid" to "s", "keep" to "p3"), store.values())
        assertEquals(mapOf("keep" to "p3"), CookieStore(prefs).values())
        // An expired replacement deletes the session cookie of the same key.
        store.save(url, listOf(cookie("sid", "gone", expiresAt = System.currentTimeMillis() - 1_000)))
        assertEquals(mapOf("keep" to "p3"), store.values())

        // clear removes the prefs key rather than storing an empty list.
        store.clear()
        assertTrue(store.load(url).isEmpty())
        assertFalse(prefs.contains("persistent_cookies"))
    }

    @Test
    fun restoredCookiesKeepHostOnlyAndPathIdentity() {
        // h is host-only, so after reload it must match example.com but not sub.example.com.
        val hostOnly = Cookie.Builder().name("h").value("1").hostOnlyDomain("example.com").path("/").expiresAt(future).build()
        CookieStore(prefs).save(url, listOf(hostOnly, cookie("d", "1"), cookie("p", "root"), cookie("p", "api", path = "/api")))

        val restored = CookieStore(prefs)
        // On the subdomain at path "/", only the domain cookies d and the root-path p match; h is
        // host-only and p at /api is outside the path.
        assertEquals(setOf("d", "p"), restored.load("https://sub.example.com/".toHttpUrl()).map { it.name }.toSet())
        // At /api/x both p cookies match, so cookies sharing a name but not a path are kept apart.
        assertEquals(
            setOf("h" to "1", "d" to "1", "p" to "root", "p" to "api"),
            restored.load("https://example.com/api/x".toHttpUrl()).map { it.name to it.value }.toSet(),
        )
    }

    @Test
    fun expiredAndUnreadableStoredEntriesAreDropped() {
        val store = CookieStore(prefs)
        // The already expired cookie is left out of load and out of what is written to prefs.
        store.save(url, listOf(cookie("old", "v", expiresAt = System.currentTimeMillis() - 1_000), cookie("live", "v")))
        assertEquals(mapOf("live" to "v"), store.values())
        assertFalse(prefs.getString("persistent_cookies", "")!!.contains("old"))

        // Entries that aren't objects, have an empty value or no expiry are skipped; the rest load.
        prefs.edit().putString(
            "persistent_cookies",
            """[1, {"name":"x","value":"","domain":"example.com","path":"/","expiresAt":$future},
               {"name":"y","value":"v","domain":"example.com","path":"/"},
               {"name":"z","value":"v","domain":"example.com","path":"/","expiresAt":$future}]""",
        ).commit()
        assertEquals(mapOf("z" to "v"), CookieStore(prefs).values())

        // Text that isn't JSON loads nothing, and the key is removed.
        prefs.edit().putString("persistent_cookies", "not json").commit()
        assertTrue(CookieStore(prefs).load(url).isEmpty())
        assertFalse(prefs.contains("persistent_cookies"))

        // An empty array is valid: it loads nothing and stays stored as written.
        prefs.edit().putString("persistent_cookies", "[]").commit()
        assertTrue(CookieStore(prefs).load(url).isEmpty())
        assertEquals("[]", prefs.getString("persistent_cookies", null))
    }
}
