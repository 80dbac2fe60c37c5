/*
 * Wraps an optional usage detail for serialization.
 */
package ir.ralviren.chat.data.usage

import kotlinx.serialization.Serializable

/**
 * A missing usage field decodes as null.
 */
@Serializable
data class UsageResponse(
    val usage: UsageDetailDto? = null,
)
