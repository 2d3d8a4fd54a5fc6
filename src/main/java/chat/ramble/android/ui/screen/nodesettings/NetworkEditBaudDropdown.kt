/*
 * Shows AprsRegionDefaults.BAUD_RATES in a dropdown, each as a plain decimal number, and stores
 * the chosen rate in the caller's baudState.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.ramble.protocol.aprs.AprsRegionDefaults

@Composable
internal fun NetworkEditBaudDropdown(baudState: MutableState<Int?>) {
    DropdownChoice(
        selected = baudState.value,
        options = AprsRegionDefaults.BAUD_RATES,
        optionLabel = Int::toString,
        onSelect = { baudState.value = it },
    )
}
