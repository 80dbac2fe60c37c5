/*
 * Sends chat content to a remote export endpoint and saves the returned file to Downloads.
 * exportChatDocument posts format, content and filename as JSON on the IO dispatcher. It then
 * hands the response bytes and a format-derived MIME type to saveToDownloads, which inserts a
 * MediaStore row, writes the bytes and shows a toast. Failures in exportChatDocument end as false
 * rather than an exception.
 */
package ir.ralviren.chat.ui.chat

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONObject

suspend fun exportChatDocument(
    context: Context,
    client: OkHttpClient,
    format: String,
    content: String,
    filename: String,
): Boolean = withContext(Dispatchers.IO) {
    try {
        val base = System.getProperty("ralviren.exportBaseUrl", "https://chat-service.example").trimEnd('/')
        val json = JSONObject().apply {
            put("format", format)
            put("content", content)
            put("filename", filename)
        }.toString()
        val req = Request.Builder()
            .url("$base/api/chat/export")
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // The blocking execute call is why this runs on Dispatchers.IO; use closes the response,
        // and each return@use value becomes the function's result.
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return@use false
            val bytes = res.body?.bytes() ?: return@use false
            if (bytes.isEmpty()) return@use false
            // Only html, doc and pdf get a specific type; any other format falls back to a generic
            // binary type.
            val mime = when (format) {
                "html" -> "text/html"
                "doc" -> "application/msword"
                "pdf" -> "application/pdf"
                else -> "application/octet-stream"
            }
            // Adds the extension only when it is missing: report with pdf becomes report.pdf,
            // while report.pdf stays as it is.
            val name = if (filename.endsWith(".$format")) filename else "$filename.$format"
            saveToDownloads(context, name, mime, bytes, "فایل ذخیره شد")
        }
    } catch (_: Exception) {
        // Network, JSON and storage errors all land here and become false.
        false
    }
}

/**
 * Writes bytes to Downloads/RalviRen under the given name and shows savedText; false when the
 * insert or its output stream fails.
 */
internal suspend fun saveToDownloads(
    context: Context,
    name: String,
    mime: String,
    bytes: ByteArray,
    savedText: String,
): Boolean {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        // RELATIVE_PATH is only set from Android Q onward; older versions insert the row without a
        // subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/RalviRen")
        }
    }
    val uri = resolver.insert(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Files.getContentUri("external")
        },
        values,
    ) ?: return false
    resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
    // The caller may be on the IO dispatcher, so the toast is shown on the main thread.
    withContext(Dispatchers.Main) {
        Toast.makeText(context, savedText, Toast.LENGTH_SHORT).show()
    }
    return true
}
