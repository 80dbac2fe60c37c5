package ir.ralviren.chat.data.chat

/**
 * createdAt defaults to wall-clock milliseconds at the moment of construction.
 */
data class MessageEntity(val id: String, val chatId: String, val role: String, val content: String, val createdAt: Long = System.currentTimeMillis())
