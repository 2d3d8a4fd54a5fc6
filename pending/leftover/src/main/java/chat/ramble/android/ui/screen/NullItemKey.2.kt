/*
 * Key function that ignores its argument and always returns null.
 */
package chat.ramble.android.ui.screen

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
