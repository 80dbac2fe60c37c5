package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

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
