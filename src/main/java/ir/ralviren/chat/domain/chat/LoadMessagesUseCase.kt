/*
 * Returns the messages that ChatRepository.getMessages gives for one chat id, unchanged.
 */
package ir.ralviren.chat.domain.chat

import ir.ralviren.chat.data.chat.ChatRepository
import ir.ralviren.chat.data.chat.MessageEntity

class LoadMessagesUseCase(private val repo: ChatRepository) {
    suspend operator fun invoke(chatId: String): List<MessageEntity> = repo.getMessages(chatId)
}
