/*
 * Lets the user pick one of MeshtasticPacketParser.REGION_IDS, each labelled by regionName, and
 * writes the chosen id into the caller's regionState.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.ramble.protocol.meshtastic.MeshtasticPacketParser

@Composable
internal fun NetworkEditRegionIdDropdown(regionState: MutableState<Int?>) {
    DropdownChoice(
        selected = regionState.value,
        options = MeshtasticPacketParser.REGION_IDS,
        optionLabel = MeshtasticPacketParser::regionName,
        onSelect = { regionState.value = it },
    )
}
