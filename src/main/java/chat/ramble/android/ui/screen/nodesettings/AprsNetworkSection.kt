/*
 * Builds the network part of an APRS node's settings screen from the given node and station label,
 * with no state of its own; a tap on the summary card is the only thing passed back, through
 * onPickNetwork.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.summaryLines

/**
 * The network section of an APRS node's settings. The heading's button is always disabled;
 * the network is picked by tapping the summary card, which shows the network, its radio line
 * when there is one, and the station the node sends as.
 */
@Composable
fun AprsNetworkSection(
    node: Node,
    stationLabel: String,
    onPickNetwork: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The title's weight of 1f fills the free width, so the Change button sits at the row's
        // end.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Network", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = {}, enabled = false) { Text("Change") }
        }
        // The clickable comes after fillMaxWidth, so the whole width of the card takes the tap.
        Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onPickNetwork)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // When no network is set, this line shows a prompt instead.
                Text(node.network?.displayLabel ?: "Choose an APRS network")
                // This is null when no network is set or when its summary has no radio line, and
                // either case skips the monospace line below.
                val tuned = node.network?.summaryLines()?.radio
                if (tuned != null) Text(tuned, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.Top) {
                    // The weight pushes the station label to the right edge, and Top alignment
                    // keeps both texts level if one wraps.
                    Text("Sends as", modifier = Modifier.weight(1f))
                    Text(stationLabel, fontFamily = FontFamily.Monospace)
                }
            }
        }
        // The note is fixed and is the same whichever network is set.
        Text(
            "Tune the radio to this frequency yourself: Ramble cannot set or check it on a KISS TNC. The station this network sends as is chosen from the identity button on the network home. Network Test is not available for APRS.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
