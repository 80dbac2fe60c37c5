package ir.ralviren.chat.data.user

import kotlinx.serialization.Serializable

/**
 * Referral payload.
 */
@Serializable
data class ReferralDto(
    val code: String? = null,
    val shareUrl: String? = null,
    val rewardTokens: Int = 0,
    val stats: ReferralStatsDto? = null,
    val giftBalance: ReferralGiftBalanceDto? = null,
)
