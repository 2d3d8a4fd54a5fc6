/*
 * Adapts a per-item content-type function to index lookup; out-of-range indexes throw.
 */
package chat.ramble.android.ui.screen

/** Looks up the content type of the item at a list index. */
class IndexedItemContentType(
    private val delegate: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = delegate(items[index])
}
