/*
 * Carries usage counts, a percentage, an optional plan id and a nested detail block.
 */
package ir.ralviren.chat.data.usage

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent, yielding zero or null.
 */
@Serializable
data class UsageDetailDto(
    val used: Int = 0,
    val quota: Int = 0,
    val remaining: Int = 0,
    val percent: Double = 0.0,
    val planId: String? = null,
    val detail: UsageDetailBlockDto? = null
)
