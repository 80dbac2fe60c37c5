/*
 * Turns a content URI into an attachment payload of name, MIME type and Base64 bytes. read() takes
 * the name from the provider's display name, else the URI's last path segment, else a default. It
 * reads the stream under a size cap and returns every failure, empty or oversized files included,
 * as a failed Result.
 */
package ir.ralviren.chat.ui.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import ir.ralviren.chat.data.chat.ChatAttachmentPayload
import java.io.ByteArrayOutputStream

object AttachmentReader {

    private const val MAX_BYTES = 5 * 1024 * 1024

    fun read(context: Context, uri: Uri): Result<ChatAttachmentPayload> {
        val resolver = context.contentResolver
        val name = queryDisplayName(context, uri)
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: "file"
        val mime = resolver.getType(uri) ?: "application/octet-stream"

        return try {
            val stream = resolver.openInputStream(uri)
                ?: throw IllegalStateException("خواندن فایل ناموفق بود")
            stream.use { input ->
                // Reads no further than one chunk past the limit, so a larger file is refused
                // without loading it whole.
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                var n = 0
                // out.size() is checked before each read, so the buffer stops growing once it
                // passes MAX_BYTES (5,242,880 bytes). With an 8,192-byte chunk it holds at most
                // 5,251,072 bytes.
                while (out.size() <= MAX_BYTES && input.read(chunk).also { n = it } >= 0) out.write(chunk, 0, n)
                val bytes = out.toByteArray()
                if (bytes.isEmpty()) {
                    throw IllegalStateException("فایل خالی است")
                }
                // A file of exactly 5,242,880 bytes passes, because the loop reads once more and
                // meets end of stream; one byte more fails here.
                if (bytes.size > MAX_BYTES) {
                    throw IllegalStateException("حداکثر حجم فایل ۵ مگابایت است")
                }
                // NO_WRAP keeps the Base64 text on one line, with no newlines.
                val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
                Result.success(
                    ChatAttachmentPayload(
                        name,
                        mime,
                        encoded,
                    )
                )
            }
        } catch (e: Exception) {
            // The messages thrown above reach the caller only through this failure result.
            Result.failure(e)
        }
    }

    /**
     * Returns null when the provider gives no cursor, no row, or no display name column.
     */
    private fun queryDisplayName(context: Context, uri: Uri): String? {
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        ) ?: return null
        cursor.use { c ->
            if (!c.moveToFirst()) return null
            val index = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            return if (index >= 0) c.getString(index) else null
        }
    }
}
