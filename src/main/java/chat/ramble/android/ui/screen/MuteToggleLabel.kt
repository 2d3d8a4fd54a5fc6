/*
 * Labels a mute toggle in a row with the action a press would take, so a muted node reads "Unmute
 * node".
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class MuteToggleLabel(
    private val isMuted: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (isMuted) "Unmute node" else "Mute node")
    }
}
