/*
 * Serializable sync snapshot; absent fields decode as empty lists or map, with messages grouped
 * under string keys.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatSyncResponse(
    val projects: List<SyncProjectDto> = emptyList(),
    val threads: List<SyncThreadDto> = emptyList(),
    val messages: Map<String, List<SyncMessageDto>> = emptyMap(),
)
