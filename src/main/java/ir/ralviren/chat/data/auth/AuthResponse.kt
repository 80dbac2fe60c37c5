/*
 * Serializable auth result: an ok flag, plus phone, role, mode and error fields that decode to
 * null when missing.
 */
package ir.ralviren.chat.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val ok: Boolean,
    val phone: String? = null,
    val role: String? = null,
    val mode: String? = null,
    val error: String? = null,
)
