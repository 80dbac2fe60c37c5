package ir.ralviren.chat.data.chat

/**
 * sortOrder falls back to 0 when omitted; every other field is required.
 */
data class ProjectEntity(
    val id: String,
    val name: String,
    val icon: String,
    val instructions: String,
    val sortOrder: Int = 0,
)
