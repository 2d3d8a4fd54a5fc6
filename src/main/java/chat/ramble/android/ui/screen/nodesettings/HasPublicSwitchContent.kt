/*
 * Binds a Material switch to a caller-owned boolean, so each toggle writes straight into the
 * shared hasPublic state.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HasPublicSwitchContent(
    private val hasPublic: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Switch(
            checked = hasPublic.value,
            onCheckedChange = { on -> hasPublic.value = on },
        )
    }
}
