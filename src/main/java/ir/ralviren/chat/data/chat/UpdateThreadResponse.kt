/*
 * Wraps one updated thread, serialized under the field name thread.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class UpdateThreadResponse(
    val thread: SyncThreadDto,
)
