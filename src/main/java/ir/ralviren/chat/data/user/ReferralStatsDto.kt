/*
 * Serializable referral reward counters; any field missing from decoded data defaults to zero.
 */
package ir.ralviren.chat.data.user

import kotlinx.serialization.Serializable

@Serializable
data class ReferralStatsDto(
    val signupRewards: Int = 0,
    val planRewards: Int = 0,
    val totalGranted: Int = 0,
    val successfulReferrals: Int = 0,
)
