/*
 * Serializable billing summary of plan, token counts and wallet balance; every field has a
 * default, so absent keys still decode.
 */
package ir.ralviren.chat.data.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingSummaryDto(
    val planId: String = "",
    val planName: String = "",
    val planExpiresAt: String? = null,
    val tokenQuota: Int = 0,
    val tokensUsed: Int = 0,
    val tokensRemaining: Int = 0,
    val walletBalanceToman: Int = 0,
)
