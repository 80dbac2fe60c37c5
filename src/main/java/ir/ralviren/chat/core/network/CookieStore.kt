/*
 * Keeps HTTP cookies in two sets: session cookies in memory and persistent cookies stored as a
 * JSON array in SharedPreferences. save merges incoming cookies into both sets by a
 * name|domain|path key and rewrites storage. load combines both sets, drops expired session
 * entries and returns those that match the URL. Reading storage also prunes expired entries and
 * deletes unreadable data, writing the result back. Every method takes the same monitor, and
 * because JVM monitors are reentrant, the nested calls between them do not deadlock.
 */
package ir.ralviren.chat.core.network

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CookieStore(private val prefs: SharedPreferences) {
    private val lock = Any()
    /**
     * Held only in memory and keyed by cookieKey, so these are lost when this instance is
     * discarded.
     */
    private val sessionCookies = mutableMapOf<String, Cookie>()
    private val persistentKey = "persistent_cookies"

    fun clear() = synchronized(lock) {
        sessionCookies.clear()
        prefs.edit().remove(persistentKey).apply()
    }

    /**
     * A session cookie replaces any stored persistent cookie with the same key, so that entry is
     * also removed from storage, and a persistent cookie likewise replaces a session one.
     */
    fun save(url: HttpUrl, cookies: List<Cookie>) = synchronized(lock) {
        // Starts from the stored set so new cookies merge with existing ones rather than replacing
        // them, and the whole set is rewritten at the end.
        val persistent = loadPersistentAll().toMutableMap()
        cookies.forEach { cookie ->
            val key = cookieKey(cookie)
            if (cookie.persistent) {
                persistent[key] = cookie
                sessionCookies.remove(key)
            } else {
                sessionCookies[key] = cookie
                persistent.remove(key)
            }
        }
        savePersistentAll(persistent)
    }

    fun load(url: HttpUrl): List<Cookie> = synchronized(lock) {
        val persistent = loadPersistentAll()
        // Skips the expiry sweep and merge when nothing is held or stored.
        if (persistent.isEmpty() && sessionCookies.isEmpty()) return emptyList()
        if (sessionCookies.isNotEmpty()) {
            val now = System.currentTimeMillis()
            sessionCookies.entries.removeIf { (_, cookie) -> !cookie.persistent && cookie.expiresAt < now }
        }
        val all = mutableMapOf<String, Cookie>()
        all.putAll(persistent)
        // Session entries go in last, so if a key is somehow in both sets, the session cookie
        // wins.
        all.putAll(sessionCookies)
        all.values.filter { it.matches(url) }
    }

    private fun loadPersistentAll(): Map<String, Cookie> = synchronized(lock) {
        val raw = prefs.getString(persistentKey, null) ?: return@loadPersistentAll emptyMap()
        val now = System.currentTimeMillis()
        val parsed = parseCookies(raw)
        if (parsed.isEmpty()) {
            // A blank value or an empty "[]" array is left as is, but malformed text such as "{"
            // is deleted so it is not parsed again on every read.
            if (raw.isNotBlank() && raw.trim() != "[]") {
                prefs.edit().remove(persistentKey).apply()
            }
            return@loadPersistentAll emptyMap()
        }
        // Drop expired or non-persistent entries and rewrite storage if any were dropped
        var modified = false
        val map = mutableMapOf<String, Cookie>()
        parsed.forEach { cookie ->
            if (cookie.persistent && cookie.expiresAt >= now) {
                map[cookieKey(cookie)] = cookie
            } else {
                modified = true
            }
        }
        if (modified) {
            savePersistentAll(map)
        }
        map
    }

    private fun savePersistentAll(cookies: Map<String, Cookie>) = synchronized(lock) {
        // An empty set removes the key rather than writing "[]".
        if (cookies.isEmpty()) {
            prefs.edit().remove(persistentKey).apply()
            return@synchronized
        }
        val value = serializeCookies(cookies.values)
        // apply() updates the in-memory preferences at once, so a following getString sees the new
        // value even before the disk write ends.
        prefs.edit().putString(persistentKey, value).apply()
    }

    private fun serializeCookies(cookies: Collection<Cookie>): String {
        val jsonArray = JSONArray()
        cookies.forEach { cookie ->
            jsonArray.put(
                JSONObject()
                    .put("name", cookie.name)
                    .put("value", cookie.value)
                    .put("domain", cookie.domain)
                    .put("path", cookie.path)
                    .put("expiresAt", cookie.expiresAt)
                    .put("secure", cookie.secure)
                    .put("httpOnly", cookie.httpOnly)
                    .put("hostOnly", cookie.hostOnly)
            )
        }
        return jsonArray.toString()
    }

    /**
     * Cookies with the same name but a different path or domain get separate keys, for example
     * "sid|chatapp.example|/" and "sid|chatapp.example|/api".
     */
    private fun cookieKey(cookie: Cookie): String = "${cookie.name}|${cookie.domain}|${cookie.path}"

    private fun parseCookies(raw: String): List<Cookie> {
        val list = mutableListOf<Cookie>()
        val jsonArray = try {
            JSONArray(raw)
        } catch (e: JSONException) {
            return emptyList()
        }
        for (i in 0 until jsonArray.length()) {
            // Array elements that are not JSON objects are skipped.
            val obj = jsonArray.optJSONObject(i) ?: continue
            val cookie = parseCookie(obj)
            if (cookie != null) {
                list.add(cookie)
            }
        }
        return list
    }

    private fun parseCookie(obj: JSONObject): Cookie? {
        val name = obj.optString("name")
        // Any blank field rejects the whole entry, including a cookie whose stored value is empty.
        if (name.isBlank()) return null
        val value = obj.optString("value")
        if (value.isBlank()) return null
        val domain = obj.optString("domain")
        if (domain.isBlank()) return null
        val path = obj.optString("path")
        if (path.isBlank()) return null
        // Long.MIN_VALUE marks a missing or unreadable expiresAt, and such an entry is rejected.
        val expiresAt = obj.optLong("expiresAt", Long.MIN_VALUE)
        if (expiresAt == Long.MIN_VALUE) return null
        val secure = obj.optBoolean("secure", false)
        val httpOnly = obj.optBoolean("httpOnly", false)
        val hostOnly = obj.optBoolean("hostOnly", false)

        val builder = Cookie.Builder()
            .name(name)
            .value(value)
            .path(path)
            .expiresAt(expiresAt)

        // Restores host-only matching, so such a cookie is not sent to subdomains.
        if (hostOnly) builder.hostOnlyDomain(domain) else builder.domain(domain)
        if (secure) builder.secure()
        if (httpOnly) builder.httpOnly()
        return builder.build()
    }
}
