/*
 * Profile reply body whose fields each default to null when absent.
 */
package ir.ralviren.chat.data.user

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: MeUserDto? = null,
    val mode: String? = null,
    val referral: ReferralDto? = null,
)
