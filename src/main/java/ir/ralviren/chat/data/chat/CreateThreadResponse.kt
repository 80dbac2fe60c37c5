/*
 * Response wrapper that carries the created thread as a single SyncThreadDto.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class CreateThreadResponse(val thread: SyncThreadDto)
