/*
 * Room row for one chat; a null projectId marks an inbox chat, and updatedAt defaults to the
 * current time in milliseconds.
 */
package ir.ralviren.chat.data.chat

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chats")
data class ChatEntity(
    @PrimaryKey val id: String,
    val title: String,
    val preview: String,
    val projectId: String? = null,
    val pinned: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
)
