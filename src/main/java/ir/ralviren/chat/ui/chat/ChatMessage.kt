package ir.ralviren.chat.ui.chat

/**
 * A message as the chat screen shows it. imageUrl is set for generated images, and
 * documentCapabilities lists the document tools (create_pdf, create_word, create_landing) whose
 * export buttons the bubble offers.
 */
data class ChatMessage(
    val id: String,
    val role: String,
    val content: String,
    val imageUrl: String? = null,
    val documentCapabilities: List<String> = emptyList(),
)
