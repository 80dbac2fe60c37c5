/*
 * Serializable error payload; both fields default to null, so a missing key decodes as null.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorBody(
    val error: String? = null,
    val message: String? = null,
)
