/*
 * Builds the ordered progress stages for a request from its capability strings and whether the
 * output is an image. The list always starts with the prepare stage and ends with exactly one
 * final stage whose dwell is 0. The optional stages in between keep this fixed order, whatever the
 * order or repeats in capabilities.
 */
package ir.ralviren.chat.ui.chat

object ThinkingSteps {
    fun build(capabilities: List<String>, outputKindImage: Boolean): List<ThinkingStep> {
        val steps = mutableListOf(
            ThinkingStep("prepare", "در حال پردازش درخواست...", 800),
        )
        if ("web_search" in capabilities) {
            steps += ThinkingStep("web_search", "در حال جستجو در اینترنت...", 1_600)
        }
        if ("analyze_file" in capabilities) {
            steps += ThinkingStep("analyze_file", "در حال تحلیل فایل...", 1_400)
        }
        if ("ocr_scan" in capabilities) {
            steps += ThinkingStep("ocr_scan", "در حال استخراج متن از تصویر...", 1_400)
        }
        // Video preparation is left out for image output even when the capability is present.
        if ("create_video" in capabilities && !outputKindImage) {
            steps += ThinkingStep("create_video", "در حال آماده‌سازی سناریوی ویدیو...", 1_000)
        }
        if (outputKindImage) {
            // For example, capabilities [web_search] with text output give prepare 800, web_search
            // 1600, write 0.
            steps += ThinkingStep("image", "در حال تولید تصویر...", 0)
        } else {
            steps += ThinkingStep("write", "در حال تولید پاسخ...", 0)
        }
        return steps
    }
}
