package ir.ralviren.chat.ui.hub

/**
 * Content-type resolver backed by the hub items list.
 */
internal class HubItemContentTypeProvider(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
