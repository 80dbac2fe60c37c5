package ir.ralviren.chat.data.user

import kotlinx.serialization.Serializable

/**
 * Referral gift token balance.
 */
@Serializable
data class ReferralGiftBalanceDto(
    val remaining: Int = 0,
    val expireAt: String? = null,
    val totalGiftRemaining: Int = 0,
)
