/*
 * Serializable billing plan where every field except id and name has a default, so those fields
 * may be missing from the payload.
 */
package ir.ralviren.chat.data.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingPlanDto(
    val id: String,
    val name: String,
    val priceMonthly: Int = 0,
    val tokenQuota: Int = 0,
    val includedUsageToman: Int = 0,
    val premiumEnabled: Boolean = false,
    val features: List<String> = emptyList(),
    val highlighted: Boolean = false,
)
