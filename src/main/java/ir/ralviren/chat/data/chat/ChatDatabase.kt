/*
 * Room database over the chat, message and project tables at schema version 3, reached through one
 * DAO.
 */
package ir.ralviren.chat.data.chat

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ChatEntity::class, MessageEntity::class, ProjectEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
}
