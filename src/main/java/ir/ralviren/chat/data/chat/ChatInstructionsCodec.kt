/*
 * Builds the optional instruction text for a chat by joining a trimmed memory section with either
 * the selected project's instructions or a fixed neutral block, separated by blank lines.
 */
package ir.ralviren.chat.data.chat

object ChatInstructionsCodec {

    private const val NEUTRAL_INBOX = """[دستورالعمل گفتگو]
نقش یا تخصص خاص (مثل مشاور کسب‌وکار) را خودسرانه فرض نکن. فقط از تاریخچه گفتگو و درخواست صریح کاربر پیروی کن."""

    fun build(
        projects: List<ProjectEntity>,
        projectId: String?,
        memoryContext: String? = null,
    ): String? {
        // A null id, an id with no matching project, or blank instructions all give null here.
        val projectInstructions = projectId?.let { id ->
            projects.find { it.id == id }?.instructions?.trim()?.takeIf { it.isNotEmpty() }
        }

        val parts = mutableListOf<String>()
        val memory = memoryContext?.trim()?.takeIf { it.isNotEmpty() }
        if (memory != null) parts.add("[شخصی‌سازی کاربر]\n$memory")
        if (projectInstructions != null) {
            parts.add("[دستورالعمل پروژه]\n$projectInstructions")
        } else {
            // This block is added whenever project instructions are missing, so parts is never
            // empty.
            parts.add(NEUTRAL_INBOX)
        }

        val combined = parts.joinToString(separator = "\n\n")
        return combined.takeIf { it.isNotBlank() }
    }
}
