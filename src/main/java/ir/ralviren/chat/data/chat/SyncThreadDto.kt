/*
 * Serializable thread record; when projectId, preview or pinned are absent on decoding, their
 * defaults apply.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class SyncThreadDto(
    val id: String,
    val projectId: String? = null,
    val title: String,
    val preview: String = "",
    val pinned: Boolean = false,
    val updatedAt: String,
)
