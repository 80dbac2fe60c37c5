/*
 * Serializable pair of a SyncMessageDto and a SyncThreadDto; neither has a default, so both are
 * required.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class AppendMessageResponse(
    val message: SyncMessageDto,
    val thread: SyncThreadDto,
)
