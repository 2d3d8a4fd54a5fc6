/*
 * Adapts a per-item key function to index lookup; an index outside items throws.
 */
package chat.ramble.android.ui.screen

/** Looks up the key of the item at a list index. */
class IndexedItemKey(
    private val delegate: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = delegate(items[index])
}
