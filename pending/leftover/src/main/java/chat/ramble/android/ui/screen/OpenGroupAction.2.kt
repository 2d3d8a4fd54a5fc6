/*
 * Implements the no-argument function type by calling the captured openGroup callback unchanged.
 */
package chat.ramble.android.ui.screen

private class OpenGroupAction(
    private val openGroup: () -> Unit,
) : () -> Unit {
    override fun invoke(
    ) = openGroup()
}
