/*
 * Wraps a no-argument callback so that invoking it just calls openGroup.
 */
package chat.ramble.android.ui.screen

internal class OpenGroupAction(
    private val openGroup: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        openGroup()
    }
}
