/*
 * Passes the chat, the sender, the text and the caller-supplied message id to
 * ChatRepository.sendMessage. When options are omitted, the defaults apply: automatic model choice
 * and text output.
 */
package ir.ralviren.chat.domain.chat

import ir.ralviren.chat.data.chat.ChatRepository
import ir.ralviren.chat.data.chat.ChatSendResult

class SendMessageUseCase(private val repo: ChatRepository) {
    suspend operator fun invoke(
        chatId: String,
        userId: String,
        text: String,
        userMessageId: String,
        options: ChatSendOptions = ChatSendOptions()
    ): ChatSendResult = repo.sendMessage(chatId, userId, text, userMessageId, options)
}
