/*
 * A serializable record of a project's id, name, icon and instructions, all required strings.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class SyncProjectDto(
    val id: String,
    val name: String,
    val icon: String,
    val instructions: String,
)
