/*
 * Files made by the chat service stand-in (StubServer) used by the start and the tests: the image
 * model's PNG drawn from the prompt, and the exported HTML, Word and PDF documents (PDF by Apache
 * PDFBox).
 */
package ir.ralviren.chat.stub

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.Bidi
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

internal object StubMedia {
    private const val PDF_FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"

    fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Lines starting with "# " and "## " become headings, the rest paragraphs. */
    fun paragraphs(content: String) = content.lines().filter { it.isNotBlank() }.joinToString("\n") { line ->
        when {
            line.startsWith("# ") -> "<h1>${escape(line.drop(2))}</h1>"
            line.startsWith("## ") -> "<h2>${escape(line.drop(3))}</h2>"
            else -> "<p>${escape(line)}</p>"
        }
    }

    /** A right-to-left page; with word set, the Office namespaces make Word open it as a document. */
    fun html(title: String, body: String, word: Boolean = false): String {
        val namespaces = if (word) {
            " xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:w=\"urn:schemas-microsoft-com:office:word\"" +
                " xmlns=\"http://www.w3.org/TR/REC-html40\""
        } else {
            ""
        }
        return "<!DOCTYPE html>\n<html$namespaces lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\">" +
            "<title>${escape(title)}</title><style>body{font-family:Tahoma,sans-serif;line-height:1.8;margin:2em}</style>" +
            "</head><body>\n$body\n</body></html>"
    }

    /** Shapes placed and coloured by the prompt's words, with the prompt written below them. */
    fun png(prompt: String): ByteArray {
        val size = 512
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.getHSBColor(hue(prompt), 0.2f, 0.97f)
        g.fillRect(0, 0, size, size)
        prompt.split(' ').filter { it.isNotEmpty() }.forEachIndexed { i, word ->
            val r = (40 + word.length * 14).coerceAtMost(220)
            g.color = Color.getHSBColor(hue(word), 0.6f, 0.85f)
            val x = Math.floorMod(word.hashCode(), size - r)
            val y = Math.floorMod(word.hashCode() / size + i * 37, size - 120 - r)
            if (i % 2 == 0) g.fillOval(x, y, r, r) else g.fillRect(x, y, r, r)
        }
        g.color = Color(255, 255, 255, 210)
        g.fillRect(0, size - 120, size, 120)
        g.color = Color.DARK_GRAY
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 20)
        val metrics = g.fontMetrics
        wrap(prompt, size - 32f) { metrics.stringWidth(it).toFloat() }.take(4).forEachIndexed { i, line ->
            g.drawString(line, size - 16 - metrics.stringWidth(line), size - 90 + i * 26)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A4 pages of wrapped text in DejaVu Sans, or in Helvetica with '?' for what it can't show. */
    fun pdf(title: String, content: String): ByteArray = PDDocument().use { doc ->
        val font: PDFont = if (File(PDF_FONT).exists()) {
            PDType0Font.load(doc, File(PDF_FONT))
        } else {
            PDType1Font(Standard14Fonts.FontName.HELVETICA)
        }
        val fontSize = 12f
        val margin = 50f
        val box = PDRectangle.A4
        val width = { s: String -> font.getStringWidth(s) / 1000 * fontSize }
        val lines = (listOf(title, "") + content.lines()).flatMap { line ->
            val shown = line.map { ch -> if (runCatching { font.encode(ch.toString()) }.isSuccess) ch else '?' }.joinToString("")
            if (shown.isBlank()) listOf("") else wrap(shown, box.width - 2 * margin, width)
        }
        var stream: PDPageContentStream? = null
        var y = 0f
        for (line in lines) {
            if (stream == null || y < margin) {
                stream?.close()
                val page = PDPage(box)
                doc.addPage(page)
                stream = PDPageContentStream(doc, page).apply { setFont(font, fontSize) }
                y = box.height - margin
            }
            if (line.isNotEmpty()) {
                val rtl = Bidi(line, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight().not()
                stream.beginText()
                stream.newLineAtOffset(if (rtl) box.width - margin - width(line) else margin, y)
                stream.showText(visualOrder(line))
                stream.endText()
            }
            y -= fontSize * 1.6f
        }
        stream?.close()
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    private fun hue(s: String) = Math.floorMod(s.hashCode(), 360) / 360f

    private fun wrap(text: String, maxWidth: Float, width: (String) -> Float): List<String> {
        val lines = mutableListOf<String>()
        var current = ""
        for (word in text.split(' ').filter { it.isNotEmpty() }) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (current.isNotEmpty() && width(candidate) > maxWidth) {
                lines += current
                current = word
            } else {
                current = candidate
            }
        }
        if (current.isNotEmpty()) lines += current
        return lines
    }

    /** PDF text is drawn left to right, so right-to-left runs are reversed into display order. */
    private fun visualOrder(line: String): String {
        val bidi = Bidi(line, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        if (bidi.isLeftToRight) return line
        val count = bidi.runCount
        val levels = ByteArray(count) { bidi.getRunLevel(it).toByte() }
        val runs = Array<Any>(count) { i ->
            val run = line.substring(bidi.getRunStart(i), bidi.getRunLimit(i))
            if (bidi.getRunLevel(i) % 2 == 1) run.reversed() else run
        }
        Bidi.reorderVisually(levels, 0, runs, 0, count)
        return runs.joinToString("")
    }
}
