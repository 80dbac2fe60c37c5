/*
 * Wraps the plan list; a missing plans field decodes as an empty list.
 */
package ir.ralviren.chat.data.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingPlansResponse(
    val plans: List<BillingPlanDto> = emptyList(),
)
