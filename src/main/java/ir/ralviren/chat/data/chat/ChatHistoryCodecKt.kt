@file:JvmName("ChatHistoryCodecKt")

package ir.ralviren.chat.data.chat

internal fun normalizeContent(message: MessageEntity): String {
    val (imageBase64, displayText) = MessageImageCodec.decode(message.content)
    return when {
        // Image-only messages get a fixed placeholder so they aren't dropped as blank.
        imageBase64 != null -> displayText.trim().ifBlank { "🖼 [تصویر تولیدشده در گفتگو]" }
        else -> displayText.trim()
    }
}
