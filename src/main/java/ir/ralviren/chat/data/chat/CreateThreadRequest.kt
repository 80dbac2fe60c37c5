/*
 * Serializable request body for creating a thread; only title lacks a default.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class CreateThreadRequest(
    val id: String? = null,
    val title: String,
    val projectId: String? = null,
    val preview: String = "",
)
