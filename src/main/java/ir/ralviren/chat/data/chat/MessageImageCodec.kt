package ir.ralviren.chat.data.chat

/** Encode/decode an image URL and caption in a single message content string. */
object MessageImageCodec {
    private const val PREFIX = "__RALVIREN_IMAGE__:"

    fun encode(imageUrl: String, caption: String = ""): String = "$PREFIX$imageUrl\n$caption"

    fun decode(content: String): Pair<String?, String> {
        if (!content.startsWith(PREFIX)) return null to content
        val rest = content.removePrefix(PREFIX)
        val idx = rest.indexOf('\n')
        // Only the first newline splits URL from caption, so captions keep later newlines; without
        // one, the caption is empty.
        return if (idx < 0) rest to "" else rest.substring(0, idx) to rest.substring(idx + 1)
    }
}
