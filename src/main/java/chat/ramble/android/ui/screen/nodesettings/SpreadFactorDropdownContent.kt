/*
 * Shows the spread factor as a dropdown with labels such as "SF7" and writes the choice into
 * caller-owned state.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.ramble.protocol.meshtastic.MeshtasticPacketParser

internal class SpreadFactorDropdownContent(
    private val isMeshtastic: Boolean,
    private val spreadFactor: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        DropdownChoice(
            selected = spreadFactor.value,
            options = MeshtasticPacketParser.allowedSpreadFactors(!isMeshtastic),
            optionLabel = { sf -> "SF$sf" },
            onSelect = { sf -> spreadFactor.value = sf },
        )
    }
}
