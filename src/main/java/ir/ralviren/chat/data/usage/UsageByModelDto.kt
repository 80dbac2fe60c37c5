package ir.ralviren.chat.data.usage

import kotlinx.serialization.Serializable

/**
 * Usage for a single model: tokens used, estimated cost in toman and number of requests.
 */
@Serializable
data class UsageByModelDto(
    val model: String = "",
    val provider: String? = null,
    val tokensUsed: Int = 0,
    val estimatedCostToman: Int = 0,
    val requestCount: Int = 0,
)
