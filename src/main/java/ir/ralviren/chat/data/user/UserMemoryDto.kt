/*
 * Serializable free-text memory profile; any field missing from decoded data defaults to empty
 * text.
 */
package ir.ralviren.chat.data.user

import kotlinx.serialization.Serializable

@Serializable
data class UserMemoryDto(
    val globalInstructions: String = "",
    val bio: String = "",
    val profession: String = "",
    val interests: String = "",
    val preferences: String = "",
)
