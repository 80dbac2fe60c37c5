package ir.ralviren.chat.ui.hub

/**
 * Default lazy list content type: none.
 */
internal object HubDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every entry reports the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
