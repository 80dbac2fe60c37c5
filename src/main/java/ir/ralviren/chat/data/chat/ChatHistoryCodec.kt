/*
 * Converts stored messages into the history list sent with a chat request, using normalizeContent
 * to get each message's text.
 */
package ir.ralviren.chat.data.chat

object ChatHistoryCodec {
    const val MAX_CHARS_PER_MESSAGE = 4000

    /**
     * Applied after dropping, so 30 kept messages yield the newest 20.
     */
    const val MAX_MESSAGES = 20

    /** Builds the user/assistant history sent with a request, trimmed per message and in count. */
    fun buildPayload(priorMessages: List<MessageEntity>): List<ChatHistoryMessage> =
        priorMessages
            .mapNotNull { msg ->
                when (msg.role) {
                    "user", "assistant" -> {
                        // A 5000-character reply keeps its first 4000 characters.
                        val content = normalizeContent(msg).take(MAX_CHARS_PER_MESSAGE)
                        if (content.isBlank()) null else ChatHistoryMessage(msg.role, content)
                    }
                    else -> null
                }
            }
            .takeLast(MAX_MESSAGES)
}

internal fun normalizeContent(message: MessageEntity): String {
    val (imageUrl, displayText) = MessageImageCodec.decode(message.content)
    return when {
        // An image message without a caption gets a fixed placeholder, so the blank check keeps
        // it.
        imageUrl != null -> displayText.trim().ifBlank { "🖼 [تصویر تولیدشده در گفتگو]" }
        else -> displayText.trim()
    }
}
