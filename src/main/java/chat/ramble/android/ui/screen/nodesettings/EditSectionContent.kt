/*
 * Lays out the node radio editor as labelled rows inside a column, and the protocol flags decide
 * which rows appear. Every child editor gets the caller's MutableState objects, so each edit goes
 * straight back to the caller without any local copy. aprsFrequencyHz is never changed here and is
 * read only to decide whether the frequency error hint is shown.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.aprs.AprsRegion

internal class EditSectionContent(
    private val isAprs: Boolean,
    private val isMeshtastic: Boolean,
    private val aprsFrequencyHz: Long?,
    private val protocol: NodeProtocol,
    private val aprsRegion: AprsRegion,
    private val frequencyText: MutableState<String>,
    private val region: MutableState<Int>,
    private val baud: MutableState<Int>,
    private val bandwidthHz: MutableState<Int>,
    private val spreadFactor: MutableState<Int>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        EditRow(label = "Protocol") {
            ProtocolFieldContent(protocol = protocol)
        }
        EditRowDivider()

        if (isAprs) {
            EditRow(label = "Region") {
                // The APRS region editor also receives frequencyText, which is the same state the
                // Frequency row edits. If neither the APRS nor the Meshtastic flag is set, no
                // region row appears.
                RegionFieldContent(
                    aprsRegion = aprsRegion,
                    frequencyText = frequencyText,
                )
            }
            EditRowDivider()
        }

        if (isMeshtastic) {
            EditRow(label = "Region") {
                MeshtasticRegionContent(region = region)
            }
            EditRowDivider()
        }

        EditRow(label = "Frequency") {
            FrequencyFieldContent(frequencyText = frequencyText)
        }
        // Typed text that didn't resolve to an APRS frequency
        if (
            isAprs &&
            aprsFrequencyHz == null &&
            frequencyText.value.isNotEmpty()
        ) {
            Text(
                text = "Enter a frequency in the 2 m or 70 cm amateur band, in MHz.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
        EditRowDivider()

        // Only APRS shows baud. Every other protocol, Meshtastic included, shows bandwidth and
        // spread factor instead.
        if (isAprs) {
            EditRow(label = "Baud") {
                BaudFieldContent(baud = baud)
            }
        } else {
            EditRow(label = "Bandwidth") {
                // The trailing () invokes the content object that was just built, and a new one is
                // built on every recomposition.
                BandwidthDropdownContent(bandwidthHz = bandwidthHz)()
            }
            EditRowDivider()
            EditRow(label = "Spread Factor") {
                SpreadFactorDropdownContent(
                    isMeshtastic = isMeshtastic,
                    spreadFactor = spreadFactor,
                )()
            }
        }
    }
}
