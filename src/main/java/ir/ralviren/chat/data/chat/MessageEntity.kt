/*
 * Room row for one chat message, keyed by id; createdAt is stored in the column named timestamp.
 */
package ir.ralviren.chat.data.chat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
data class MessageEntity(@PrimaryKey val id: String, val chatId: String, val role: String, val content: String, @ColumnInfo(name = "timestamp") val createdAt: Long = System.currentTimeMillis())
