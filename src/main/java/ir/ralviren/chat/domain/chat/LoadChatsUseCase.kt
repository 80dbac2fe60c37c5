/*
 * Returns the list from ChatRepository.getChats without filtering or reordering it.
 */
package ir.ralviren.chat.domain.chat

import ir.ralviren.chat.data.chat.ChatEntity
import ir.ralviren.chat.data.chat.ChatRepository

class LoadChatsUseCase(private val repo: ChatRepository) {
    suspend operator fun invoke(): List<ChatEntity> = repo.getChats()
}
