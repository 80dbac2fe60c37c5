/*
 * Holds the throttle state that parseQuotaError builds from a 429 body.
 */
package ir.ralviren.chat.data.chat

/**
 * window and dimension are empty when the body omits them.
 */
data class QuotaThrottleState(
    val message: String,
    val retryAt: String,
    val retryAfterSeconds: Int,
    val window: String,
    val dimension: String,
)
