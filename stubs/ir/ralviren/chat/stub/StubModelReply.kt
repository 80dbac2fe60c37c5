/*
 * Stand-in for the language model behind /api/chat, part of the chat service stand-in (StubServer)
 * used by the start and the tests. The reply is worked out from the request: the message, the
 * history, the instructions, the tools and the attachments it got.
 */
package ir.ralviren.chat.stub

import ir.ralviren.chat.data.chat.ChatRequest
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

internal object StubModelReply {
    fun compose(modelLabel: String, req: ChatRequest): String {
        val text = req.message.trim()
        val words = words(text)
        val keywords = words.map { w -> w.trim { !it.isLetterOrDigit() } }.filter { it.length >= 3 }.distinct().sortedByDescending { it.length }.take(3)
        val lines = mutableListOf("$modelLabel — پاسخ به «${text.take(120)}»")
        lines += "پیام شما ${words.size} واژه و ${text.length} نویسه دارد" +
            (if (keywords.isEmpty()) "" else "؛ واژه‌های کلیدی: ${keywords.joinToString("، ")}") + "."

        val history = req.history.orEmpty()
        if (history.isNotEmpty()) {
            val lastUser = history.lastOrNull { it.role == "user" }
            lines += "این گفتگو ${history.size} پیام پیشین دارد" +
                (lastUser?.let { "؛ پرسش پیشین شما: «${it.content.take(80)}»" } ?: "") + "."
        }

        val instructions = req.instructions?.trim().orEmpty()
        if (instructions.isNotEmpty()) {
            val sections = Regex("^\\[(.+)]$", RegexOption.MULTILINE).findAll(instructions).map { it.groupValues[1] }.toList()
            val first = instructions.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("[") }
            lines += "دستورالعمل‌ها در نظر گرفته شد" +
                (if (sections.isEmpty()) "" else " (${sections.joinToString("، ")})") +
                (first?.let { ": «${it.take(80)}»" } ?: "") + "."
        }

        req.attachments.orEmpty().forEach { a ->
            val bytes = attachmentBytes(a.data)
            var line = "پیوست «${a.name}» (${a.mime}، ${bytes.size} بایت)"
            if (a.mime.startsWith("text/") || a.mime == "application/json") {
                val content = bytes.toString(Charsets.UTF_8)
                val textLines = content.lines().filter { it.isNotBlank() }
                line += ": ${textLines.size} سطر و ${words(content).size} واژه" +
                    (textLines.firstOrNull()?.let { "؛ سطر نخست: «${it.trim().take(80)}»" } ?: "")
            }
            lines += "$line."
        }

        val sentences = text.split(Regex("[.!?؟\\n]+")).map { it.trim() }.filter { it.isNotEmpty() }
        val heading = words.take(6).joinToString(" ")
        req.capabilities.orEmpty().forEach { capability ->
            when (capability) {
                "web_search" -> lines += "جستجوی وب برای «${keywords.joinToString(" ")}»: این محیط به وب راه ندارد و پاسخ از همین پیام ساخته شد."
                "create_pdf" -> lines += "سند PDF «$heading» با ${sentences.size} بند آماده است."
                "create_word" -> lines += "سند Word «$heading» با ${sentences.size} بند آماده است."
                "create_landing" -> {
                    lines += "# $heading"
                    lines += "## ${sentences.firstOrNull() ?: heading}"
                    keywords.forEach { lines += "- $it" }
                }
                "create_video" -> sentences.forEachIndexed { i, s -> lines += "صحنه ${i + 1}: $s" }
                "ocr_scan" -> req.attachments.orEmpty().forEach { a ->
                    val image = runCatching { ImageIO.read(ByteArrayInputStream(attachmentBytes(a.data))) }.getOrNull()
                    lines += if (image != null) {
                        "اسکن «${a.name}»: تصویر ${image.width}×${image.height} پیکسل؛ متن‌خوانی آن در این محیط انجام نمی‌شود."
                    } else {
                        "اسکن «${a.name}»: تصویر خوانا نبود."
                    }
                }
            }
        }
        return lines.joinToString("\n")
    }

    private fun words(text: String) = text.split(Regex("\\s+")).filter { it.isNotEmpty() }

    /** The bytes of a base64 attachment, or its own text when it isn't base64. */
    private fun attachmentBytes(data: String): ByteArray =
        runCatching { Base64.getDecoder().decode(data) }.getOrElse { data.toByteArray() }
}
