/*
 * Shows bandwidth as a dropdown over the parser's allowed values, labels each one with the
 * parser's formatter, and writes the chosen value back into state the caller owns.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.ramble.protocol.meshtastic.MeshtasticPacketParser

internal class BandwidthDropdownContent(
    private val bandwidthHz: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        DropdownChoice(
            selected = bandwidthHz.value,
            options = MeshtasticPacketParser.ALLOWED_BANDWIDTHS_HZ,
            optionLabel = { hz -> MeshtasticPacketParser.formatBandwidthHz(hz) },
            onSelect = { hz -> bandwidthHz.value = hz },
        )
    }
}
