/*
 * Holds one usage period's token totals, with per-model and recent-event lists, as a
 * kotlinx-serializable value.
 */
package ir.ralviren.chat.data.usage

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding falls back to empty or zero when a key is missing.
 */
@Serializable
data class UsageDetailBlockDto(
    val periodLabel: String = "",
    val tokensUsed: Int = 0,
    val tokenQuota: Int = 0,
    val tokensRemaining: Int = 0,
    val byModel: List<UsageByModelDto> = emptyList(),
    val recentEvents: List<UsageEventDto> = emptyList(),
)
