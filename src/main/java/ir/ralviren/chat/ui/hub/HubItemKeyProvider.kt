package ir.ralviren.chat.ui.hub

/**
 * Key resolver backed by the hub items list.
 */
internal class HubItemKeyProvider(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
