package ir.ralviren.chat.ui.chat

import android.content.Context
import android.webkit.MimeTypeMap
import ir.ralviren.chat.core.ApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * An absolute URL (one with a scheme) is returned as is; a relative one from the server resolves
 * against [ApiConfig.baseUrl]. Blank or unresolvable input gives null.
 */
fun resolveChatImageUrl(url: String): String? {
    val trimmed = url.trim()
    if (trimmed.isEmpty()) return null
    if (Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(trimmed)) return trimmed
    return ApiConfig.baseUrl.toHttpUrlOrNull()?.resolve(trimmed)?.toString()
}

/**
 * Saves the image to Downloads/RalviRen the way [exportChatDocument] saves documents. Returns
 * false instead of throwing on any failure: an unresolvable URL, a non-2xx status, an empty body,
 * a failed insert, or a null output stream.
 */
suspend fun downloadChatImage(
    context: Context,
    okHttpClient: OkHttpClient,
    imageUrl: String,
): Boolean = withContext(Dispatchers.IO) {
    try {
        val url = resolveChatImageUrl(imageUrl) ?: return@withContext false
        val req = Request.Builder().url(url).get().build()
        okHttpClient.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return@use false
            val body = res.body ?: return@use false
            // Content types other than image/* are saved as PNG.
            val mime = body.contentType()?.takeIf { it.type == "image" }
                ?.let { "${it.type}/${it.subtype}" } ?: "image/png"
            val bytes = body.bytes()
            if (bytes.isEmpty()) return@use false
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "png"
            saveToDownloads(
                context, "ralviren-image-${System.currentTimeMillis()}.$ext", mime, bytes, "تصویر ذخیره شد",
            )
        }
    } catch (_: Exception) {
        false
    }
}
