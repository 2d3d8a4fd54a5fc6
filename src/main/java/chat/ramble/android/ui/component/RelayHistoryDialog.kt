/*
 * Shows a network's health over the last 24 hours as a dialog of plain lines: the packet,
 * duplicate and delivery figures, the radio quality of each of its nodes, and the relays heard
 * with their signal. A RelayHistoryViewModel is injected for the network and cleared when the
 * dialog leaves composition.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.util.rememberRelativeTime
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.RelayHistoryViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

@Composable
fun RelayHistoryDialog(
    networkId: String,
    protocol: NodeProtocol,
    onDismiss: () -> Unit,
) {
    // Both the network id and the protocol are passed as parameters to the view model's
    // definition.
    val model = koinInject<RelayHistoryViewModel> { parametersOf(networkId, protocol) }
    // Keyed on the model, so if a different instance is injected, the old one's onClear also runs.
    // It runs before the new effect starts, not only when the dialog closes.
    DisposableEffect(model) { onDispose { model.onCleared() } }
    // Each flow below is collected only while the lifecycle is at least STARTED. Each line
    // recomposes the dialog when its value changes.
    val isLoading by model.isLoading.collectAsStateWithLifecycle()
    val relays by model.relays.collectAsStateWithLifecycle()
    val radioQuality by model.radioQuality.collectAsStateWithLifecycle()
    val utilization by model.networkUtilizationMedian.collectAsStateWithLifecycle()
    val perHour by model.packetVolumeMedianPerHour.collectAsStateWithLifecycle()
    val copies by model.copiesPerPacket.collectAsStateWithLifecycle()
    val delivered by model.deliveredShare.collectAsStateWithLifecycle()
    val dmAcked by model.dmAckShare.collectAsStateWithLifecycle()
    val firstTry by model.firstTryShare.collectAsStateWithLifecycle()
    val lastPacketMs by model.lastPacketMs.collectAsStateWithLifecycle()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Relay history") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("Last 24 hours", style = MaterialTheme.typography.titleSmall)
                // A null timestamp means nothing has been heard, and shows "none" instead of a
                // relative time.
                Text("Last packet: ${lastPacketMs?.let { rememberRelativeTime(it) } ?: "none"}")
                // The median is rounded to a whole number, for example 12.6 shows as "13". A null
                // figure shows as a dash.
                Text("Packets per hour (median): ${figure(perHour, "%.0f")}")
                Text("Copies per packet: ${figure(copies, "%.2f")}")
                Text("Delivered: ${share(delivered)} · DMs acknowledged: ${share(dmAcked)} · First try: ${share(firstTry)}")
                // Channel utilization is shown only for Meshtastic networks. Other protocols omit
                // the line entirely.
                if (protocol == NodeProtocol.MESHTASTIC) {
                    Text("Channel utilization (routers): ${figure(utilization, "%.1f")} %")
                }
                // There is one line per radio. A missing noise floor or utilization shows a dash
                // instead of a number.
                for (radio in radioQuality) {
                    Text(
                        "${radio.displayName}: noise ${radio.medianNoiseFloorDbm?.let { "$it dBm" } ?: "–"}, " +
                            "utilization ${figure(radio.medianChannelUtilization, "%.1f")} %",
                    )
                }
                Text("Relays", style = MaterialTheme.typography.titleSmall)
                // Loading is checked first, so the spinner replaces the relay list even if relays
                // are already present. "No relays heard." appears only once loading has finished
                // with an empty list.
                when {
                    isLoading -> CircularProgressIndicator()
                    relays.isEmpty() -> Text("No relays heard.")
                    else -> for (relay in relays) {
                        // RSSI is shown in whole dBm and SNR to one decimal, for example 7.46
                        // gives "7.5 dB SNR". Either value may be a dash when unknown.
                        Text(
                            "${relay.label}: ${relay.packetCount} packets, " +
                                "${relay.latestRssi?.let { "$it dBm" } ?: "–"}, " +
                                "${relay.latestSnr?.let { "%.1f dB SNR".format(it) } ?: "–"}, " +
                                rememberRelativeTime(relay.lastHeardMs),
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/**
 * Null gives an en dash. Otherwise the value is formatted with the given pattern, for example
 * 1.234 with "%.2f" gives "1.23".
 */
private fun figure(value: Float?, format: String): String = value?.let { format.format(it) } ?: "–"

/**
 * The fraction is scaled to a percentage, and "%%" prints a literal percent sign. For example,
 * 0.874 becomes "87 %", and null gives a dash.
 */
private fun share(value: Float?): String = value?.let { "%.0f %%".format(it * 100) } ?: "–"
