/*
 * Runs ChatRepository.syncFromServer and returns Unit, so any value that call yields is dropped
 * here.
 */
package ir.ralviren.chat.domain.chat

import ir.ralviren.chat.data.chat.ChatRepository

class SyncChatsUseCase(private val repo: ChatRepository) {
    suspend operator fun invoke() {
        repo.syncFromServer()
    }
}
