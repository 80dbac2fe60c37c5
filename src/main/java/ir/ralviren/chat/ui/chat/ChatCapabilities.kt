/*
 * Holds the fixed list of chat capabilities and looks them up by id. Each lookup scans the list
 * and takes the first match. An unknown id falls back to the id itself as the label, null as the
 * hint and false for the attachment requirement.
 */
package ir.ralviren.chat.ui.chat

object ChatCapabilities {
    /**
     * Ids should stay unique, because every lookup returns only the first entry with a matching
     * id.
     */
    val items = listOf(
        ChatCapabilityItem("web_search", "جستجوی وب", "🌐", "قبل از پاسخ، نتایج وب به مدل داده می‌شود (Auto و Premium)."),
        ChatCapabilityItem("create_pdf", "ساخت PDF", "📄", "بعد از پاسخ، دکمه دانلود PDF روی پیام ظاهر می‌شود."),
        ChatCapabilityItem("create_word", "ساخت Word", "📝", "بعد از پاسخ، دکمه دانلود Word روی پیام ظاهر می‌شود."),
        ChatCapabilityItem("create_landing", "صفحه فرود", "🧩", "متن لندینگ تولید می‌شود؛ بعد از پاسخ HTML را دانلود کنید."),
        ChatCapabilityItem("create_image", "تصویر", "🖼", "برای تولید تصویر واقعی، حالت «عکس» را انتخاب کنید.", hideInToolsPanel = true),
        ChatCapabilityItem("create_video", "سناریو ویدیو", "🎬", "فعلاً فقط storyboard متنی است — ویدیو واقعی تولید نمی‌شود."),
        ChatCapabilityItem("analyze_file", "تحلیل فایل", "📎", "ابتدا فایل را پیوست کنید، بعد ارسال کنید.", requiresAttachment = true),
        ChatCapabilityItem("ocr_scan", "OCR اسکن", "🔍", "تصویر/اسکن را پیوست کنید.", requiresAttachment = true),
    )
    fun label(id: String) = items.find { it.id == id }?.label ?: id
    fun hint(id: String) = items.find { it.id == id }?.hint
    /**
     * Comparing with true turns the null from an unknown id into false.
     */
    fun requiresAttachment(id: String) = items.find { it.id == id }?.requiresAttachment == true
}
