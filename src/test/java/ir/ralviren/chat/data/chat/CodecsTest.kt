/*
 * Unit tests for the chat codecs, run without the Android runtime. ChatHistoryCodec turns prior
 * messages into history entries. ChatInstructionsCodec builds the instruction text from user
 * memory and the chat's project. MessageImageCodec packs an image URL and a caption into one
 * message content and splits them again.
 */
package ir.ralviren.chat.data.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CodecsTest {
    /**
     * Every message sits in chat c at time 0, so only id, role and content vary.
     */
    private fun message(id: String, role: String, content: String) = MessageEntity(id, "c", role, content, 0)

    @Test
    fun historyKeepsTheLastTwentyNonBlankUserAndAssistantTexts() {
        // There are 26 messages: 22 alternating user and assistant texts, a system message, a
        // blank user message and two image messages. Of these, 24 qualify, so keeping the last 20
        // drops m1 to m4 and starts at m5, trimmed.
        val prior = (1..22).map { message("m$it", if (it % 2 == 1) "user" else "assistant", " پیام $it ") } +
            message("s", "system", "دستور") +
            message("b", "user", "   ") +
            message("img", "assistant", MessageImageCodec.encode("https://h/i.png")) +
            message("cap", "assistant", MessageImageCodec.encode("https://h/j.png", "  " + "y".repeat(4_100)))

        val history = ChatHistoryCodec.buildPayload(prior)

        assertEquals(20, history.size)
        assertEquals(ChatHistoryMessage("user", "پیام 5"), history.first())
        assertTrue(history.none { it.role == "system" || it.content.isBlank() })
        // history[18] is the image message with no caption, which is shown as a placeholder text.
        assertEquals("🖼 [تصویر تولیدشده در گفتگو]", history[18].content)
        // The cap applies to the caption shown, not to the stored content with its URL.
        assertEquals("y".repeat(ChatHistoryCodec.MAX_CHARS_PER_MESSAGE), history[19].content)
    }

    @Test
    fun instructionsPutMemoryFirstAndFallBackToTheNeutralBlock() {
        val projects = listOf(
            ProjectEntity("p1", "کار", "💼", "  رسمی باش  "),
            ProjectEntity("p2", "خالی", "📁", "   "),
        )
        // With no projects and no project id the codec still returns a block; it serves as the
        // fallback below.
        val neutral = ChatInstructionsCodec.build(emptyList(), null)!!
        assertTrue(neutral.startsWith("[دستورالعمل گفتگو]"))

        // Memory and project text are both trimmed, and memory comes first, separated by a blank
        // line.
        assertEquals(
            "[شخصی‌سازی کاربر]\nحافظه\n\n[دستورالعمل پروژه]\nرسمی باش",
            ChatInstructionsCodec.build(projects, "p1", " حافظه "),
        )
        // Blank project instructions, an unknown project id and blank memory each leave the
        // neutral block alone.
        assertEquals(neutral, ChatInstructionsCodec.build(projects, "p2"))
        assertEquals(neutral, ChatInstructionsCodec.build(projects, "p-gone", "  "))
        assertEquals("[شخصی‌سازی کاربر]\nحافظه\n\n$neutral", ChatInstructionsCodec.build(projects, null, "حافظه"))
    }

    @Test
    fun imageContentSplitsAtTheFirstNewlineOnly() {
        // Plain text decodes to no URL and the whole text.
        assertEquals(null to "متن ساده", MessageImageCodec.decode("متن ساده"))
        // Only the first newline separates the URL, so the newlines inside a caption survive.
        assertEquals("https://h/i.png" to "خط ۱\nخط ۲", MessageImageCodec.decode(MessageImageCodec.encode("https://h/i.png", "خط ۱\nخط ۲")))
        assertEquals("https://h/i.png" to "", MessageImageCodec.decode(MessageImageCodec.encode("https://h/i.png").dropLast(1)))
    }
}
