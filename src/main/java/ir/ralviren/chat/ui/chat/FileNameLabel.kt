package ir.ralviren.chat.ui.chat

/**
 * File attachment display label used by [ChatInputBar].
 */
internal object FileNameLabel : (String) -> CharSequence {
    /**
     * The name is shown as given after the paperclip, without trimming or shortening.
     */
    override fun invoke(fileName: String): CharSequence {
        return "📎 $fileName"
    }
}
