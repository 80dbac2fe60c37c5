package ir.ralviren.chat.ui.hub

/**
 * Key resolver for chat rows.
 */
internal class HubItemKeyProviderAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
