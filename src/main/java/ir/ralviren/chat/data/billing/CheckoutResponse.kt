/*
 * Describes a checkout reply decoded with kotlinx.serialization.
 */
package ir.ralviren.chat.data.billing

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the payload still decode.
 */
@Serializable
data class CheckoutResponse(
    val checkoutId: String? = null,
    val redirectUrl: String? = null,
    val amountToman: Int? = null,
    val planName: String? = null,
    val error: String? = null,
)
