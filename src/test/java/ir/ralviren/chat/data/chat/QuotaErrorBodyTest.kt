/*
 * Checks how error bodies are parsed. parseQuotaError maps a null body to null and fills a bare
 * object with a default message, zero and two empty strings. When the body has no retryAt, the
 * retry time is counted from retryAfterSeconds, and a given retryAt wins. parseApiError falls back
 * to the message field.
 */
package ir.ralviren.chat.data.chat

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QuotaErrorBodyTest {
    @Test
    fun quotaBodyFillsDefaultsAndCountsRetryFromSeconds() {
        assertNull(parseQuotaError(null))

        val before = Instant.now()
        val bare = parseQuotaError("{}")!!
        assertEquals(QuotaThrottleState("سهمیهٔ استفادهٔ شما موقتاً تمام شده است.", bare.retryAt, 0, "", ""), bare)
        assertTrue(!Instant.parse(bare.retryAt).isBefore(before))

        val counted = parseQuotaError("""{"error":"سقف","retryAfterSeconds":120,"window":"hour"}""")!!
        val retryAt = Instant.parse(counted.retryAt)
        // The retry time must land between the time before parsing plus 120 s and the time after
        // parsing plus 121 s, which allows for the time the parse itself takes.
        assertTrue(!retryAt.isBefore(before.plusSeconds(120)) && retryAt.isBefore(Instant.now().plusSeconds(121)))
        assertEquals("سقف", counted.message)

        // An explicit retryAt is kept as given, and the retryAfterSeconds beside it is ignored.
        assertEquals("2030-01-01T00:00:00Z", parseQuotaError("""{"retryAt":"2030-01-01T00:00:00Z","retryAfterSeconds":5}""")!!.retryAt)
    }

    @Test
    fun apiErrorFallsBackToMessageElseNull() {
        assertNull(parseApiError(null))
        assertEquals("پیام", parseApiError("""{"message":"پیام"}"""))
        // A body that is not JSON gives null and does not throw.
        assertNull(parseApiError("<html>"))
    }
}
