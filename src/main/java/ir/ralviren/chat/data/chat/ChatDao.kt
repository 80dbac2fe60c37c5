/*
 * Room data access for chats, messages and projects; every call suspends, and each insert replaces
 * any row with the same primary key, so inserts also serve as updates.
 */
package ir.ralviren.chat.data.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatDao {
    /**
     * Messages of one chat in timestamp order, oldest first.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp")
    suspend fun getMessages(chatId: String): List<MessageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(messages: List<MessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChat(chat: ChatEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChats(chats: List<ChatEntity>)

    /**
     * Returns null when no chat has this id.
     */
    @Query("SELECT * FROM chats WHERE id = :id")
    suspend fun getChat(id: String): ChatEntity?

    @Query("SELECT * FROM chats WHERE projectId = :projectId ORDER BY pinned DESC, updatedAt DESC")
    suspend fun getChatsForProject(projectId: String): List<ChatEntity>

    /**
     * Chats with no project; pinned chats come first, then the newest by updatedAt.
     */
    @Query("SELECT * FROM chats WHERE projectId IS NULL ORDER BY pinned DESC, updatedAt DESC")
    suspend fun getInboxChats(): List<ChatEntity>

    @Query("SELECT * FROM chats ORDER BY updatedAt DESC")
    suspend fun getChats(): List<ChatEntity>

    @Query("SELECT * FROM projects ORDER BY updatedAt DESC")
    suspend fun getProjects(): List<ProjectEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProjects(projects: List<ProjectEntity>)

    /**
     * Ids with no matching row are simply ignored.
     */
    @Query("DELETE FROM messages WHERE id IN (:ids)")
    suspend fun deleteMessagesByIds(ids: List<String>)

    /**
     * Removes every message of the chat; the chat row itself stays.
     */
    @Query("DELETE FROM messages WHERE chatId = :chatId")
    suspend fun deleteMessagesForChat(chatId: String)

    @Query("DELETE FROM chats WHERE id = :id")
    suspend fun deleteChat(id: String)
}
