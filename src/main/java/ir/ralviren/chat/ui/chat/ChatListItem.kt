package ir.ralviren.chat.ui.chat

/**
 * One chat row as the chat and hub screens list it; updatedAt is in epoch milliseconds.
 */
data class ChatListItem(
    val id: String,
    val title: String,
    val preview: String,
    val projectId: String?,
    val pinned: Boolean,
    val updatedAt: Long,
)
