/*
 * A key selector that never supplies a key; its result is always null.
 */
package chat.ramble.android.ui.screen

/** Returns null for every item. */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
