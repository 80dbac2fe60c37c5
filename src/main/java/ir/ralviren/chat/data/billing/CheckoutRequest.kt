/*
 * Serializable checkout body with a required planId and an optional discountCode that defaults to
 * null.
 */
package ir.ralviren.chat.data.billing

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    val planId: String,
    val discountCode: String? = null,
)
