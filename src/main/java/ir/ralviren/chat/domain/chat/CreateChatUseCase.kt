/*
 * Calls ChatRepository.createChat, with an optional project, and returns its string unchanged.
 */
package ir.ralviren.chat.domain.chat

import ir.ralviren.chat.data.chat.ChatRepository

class CreateChatUseCase(private val repo: ChatRepository) {
    suspend operator fun invoke(title: String, projectId: String? = null): String =
        repo.createChat(title, projectId)
}
