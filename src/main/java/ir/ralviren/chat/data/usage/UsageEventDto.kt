package ir.ralviren.chat.data.usage

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys decode as kind "text" with zero units and charge.
 */
@Serializable
data class UsageEventDto(
    val id: String = "",
    val kind: String = "text",
    val mode: String? = null,
    val model: String? = null,
    val provider: String? = null,
    val units: Int = 0,
    /**
     * Toman charged to the user for this event.
     */
    val userChargeToman: Int = 0,
    val createdAt: String = "",
)
