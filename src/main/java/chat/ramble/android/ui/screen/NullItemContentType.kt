/*
 * A content-type selector that never supplies a type; its result is always null.
 */
package chat.ramble.android.ui.screen

/** Returns null for every item. */
object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
