package ir.ralviren.chat.data.chat

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * All fields default to null, so partial error bodies still decode.
 */
@Serializable
data class QuotaErrorBody(
    val error: String? = null,
    val code: String? = null,
    val retryAt: String? = null,
    val retryAfterSeconds: Int? = null,
    val window: String? = null,
    val dimension: String? = null,
)

private val errorJson = Json { ignoreUnknownKeys = true }

/**
 * A 429 body that decodes as QuotaErrorBody becomes the throttle state; a missing retryAt is
 * counted from retryAfterSeconds. A null or unparsable body gives null.
 */
fun parseQuotaError(body: String?): QuotaThrottleState? {
    val parsed = try {
        errorJson.decodeFromString<QuotaErrorBody>(body ?: return null)
    } catch (_: Exception) {
        return null
    }
    val after = parsed.retryAfterSeconds ?: 0
    return QuotaThrottleState(
        message = parsed.error ?: "سهمیهٔ استفادهٔ شما موقتاً تمام شده است.",
        retryAt = parsed.retryAt ?: Instant.now().plusSeconds(after.toLong()).toString(),
        retryAfterSeconds = after,
        window = parsed.window ?: "",
        dimension = parsed.dimension ?: "",
    )
}

/**
 * The error of an ApiErrorBody, else its message; null when the body doesn't decode.
 */
fun parseApiError(body: String?): String? {
    if (body == null) return null
    return try {
        errorJson.decodeFromString<ApiErrorBody>(body).let { it.error ?: it.message }
    } catch (_: Exception) {
        null
    }
}
