/*
 * Holds a user's profile, plan, wallet and usage values for kotlinx.serialization.
 */
package ir.ralviren.chat.data.user

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent keys decode to null, zero or false.
 */
@Serializable
data class MeUserDto(
    val id: String? = null,
    val phone: String? = null,
    val displayName: String? = null,
    val planId: String? = null,
    val role: String? = null,
    val planExpiresAt: String? = null,
    val walletBalanceToman: Int = 0,
    val walletAutoRenew: Boolean = false,
    val tokensUsedThisPeriod: Int = 0,
    val createdAt: String? = null,
    val memory: UserMemoryDto? = null,
)
