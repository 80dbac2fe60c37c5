/*
 * Serializable credential body for both auth calls, with referralCode defaulting to null.
 */
package ir.ralviren.chat.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val phone: String,
    val password: String,
    val referralCode: String? = null
)
