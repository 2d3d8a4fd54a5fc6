/*
 * Shows a dialog that runs a network test for one node and draws the test's progress and results.
 * A NetworkTestViewModel is injected for the given nodeId, started when the dialog enters
 * composition and torn down when it leaves. Its test state, contacts and relay presence are
 * collected as lifecycle-aware flows and handed to RepeatList and PingList. Those lists format
 * each entry with the plain helpers repeatTitle, repeatMetrics and pingDetail. The protocol
 * changes only the wording and which signal metrics are shown; the flow of the test is the same
 * for both.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.relay.relayLabel
import chat.ramble.viewmodel.NetworkTestViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * Network test: listens for nodes repeating the probe, then pings recent
 * relays for a reply/no-reply result.
 */
@Composable
fun NetworkTestDialog(
    nodeId: String,
    protocol: NodeProtocol,
    onDismiss: () -> Unit,
) {
    // nodeId is passed to Koin as a parameter, and both effects below are keyed on the returned
    // instance, so they re-run only if a different model comes back.
    val model = koinInject<NetworkTestViewModel> { parametersOf(nodeId) }
    // Teardown belongs to the dialog: when it leaves composition, or model changes, clear() runs
    // first and onCleared() second.
    DisposableEffect(model) {
        onDispose {
            model.clear()
            model.onCleared()
        }
    }
    // Runs start() once per model instance rather than on every recomposition; the Retry button is
    // the only other caller here.
    LaunchedEffect(model) { model.start() }
    val state by model.state.collectAsStateWithLifecycle()
    val contacts by model.contacts.collectAsStateWithLifecycle()
    val relayPresence by model.relayPresence.collectAsStateWithLifecycle()
    // MeshCore wording speaks of repeaters that answer; other protocols speak of repeats that are
    // heard. For example, noun becomes "repeater" or "repeat", and the plural "s" is added later.
    val isMeshCore = protocol == NodeProtocol.MESHCORE
    val noun = if (isMeshCore) "repeater" else "repeat"
    // Sixty-percent onSurface, shared by every secondary line and by the no-reply icon in
    // PingList.
    val dim = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Network Test") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Binding state to current lets the branches smart-cast, which a delegated
                // property does not allow.
                when (val current = state) {
                    is NetworkTestViewModel.NetworkTestState.Running -> {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            // For example, with pinging false, MeshCore and elapsedSeconds 4, this
                            // reads "Listening for repeaters… 4s".
                            Text(
                                text = (if (current.pinging) "Pinging recent relays… " else {
                                    if (isMeshCore) "Listening for repeaters… " else "Listening for repeats… "
                                }) + "${current.elapsedSeconds}s",
                                color = dim,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // While running, the partial results are shown live; both lists draw
                        // nothing while they are still empty.
                        RepeatList(dim, isMeshCore, protocol, contacts, relayPresence, current.repeats)
                        PingList(dim, current.pings)
                    }
                    is NetworkTestViewModel.NetworkTestState.Finished -> {
                        // With no repeats, an explanation replaces the list; its 10s figure is
                        // fixed text, not read from the model.
                        if (current.repeats.isEmpty()) {
                            Text(
                                text = if (isMeshCore) "No repeater found" else "No repeat heard",
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text = if (isMeshCore) {
                                    "No repeater answered within 10s — you may be out of range or the radio settings don't match a reachable network."
                                } else {
                                    "No node repeated the probe within 10s — you may be out of range or the radio settings don't match a reachable network."
                                },
                                color = dim,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            // The count drives the plural: one MeshCore repeat gives "Found 1
                            // repeater", and three on another protocol give "Heard 3 repeats".
                            Text(
                                text = (if (isMeshCore) "Found " else "Heard ") + "${current.repeats.size} $noun" +
                                    if (current.repeats.size == 1) "" else "s",
                                color = Color(0xFF2E7D32),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            RepeatList(dim, isMeshCore, protocol, contacts, relayPresence, current.repeats)
                        }
                        // Ping results are shown whether or not any repeat was found.
                        PingList(dim, current.pings)
                        // Retry calls start() again on the same model instance.
                        TextButton(
                            onClick = { model.start() },
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                        ) { Text("Retry") }
                    }
                    // Idle shows only a spinner until start() moves the state on.
                    NetworkTestViewModel.NetworkTestState.Idle ->
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Done") }
        },
    )
}

/**
 * A non-empty relay hex is resolved to a label through relayLabel, using the contacts and presence
 * data. MeshCore shows the bare label, while other protocols prefix "Repeated by ". A null or
 * empty hex falls back to an "unknown" title.
 */
private fun repeatTitle(
    isMeshCore: Boolean,
    protocol: NodeProtocol,
    contacts: List<Contact>,
    relayPresence: Map<String, ContactNetworkPresence>,
    repeat: NetworkTestViewModel.NetworkTestRepeat,
): String {
    val hex = repeat.relayNodeHex
    if (!hex.isNullOrEmpty()) {
        val label = relayLabel(hex, protocol, contacts, relayPresence = relayPresence)
        return if (isMeshCore) label else "Repeated by $label"
    }
    return if (isMeshCore) "Unknown repeater" else "Repeated — relayer unknown"
}

/**
 * Joins only the metrics that are non-null with " · ", so the result can be empty, and RepeatList
 * then skips the line. MeshCore adds snr as ↓ and remoteSnr as ↑. Other protocols add SNR and
 * hops, where 0 hops reads "direct". For example, rssi -92, snr 6.5 and hops 2 on a non-MeshCore
 * node give "-92 dBm · 6.5 dB SNR · 2 hops". The decimals follow the default locale.
 */
private fun repeatMetrics(isMeshCore: Boolean, repeat: NetworkTestViewModel.NetworkTestRepeat): String {
    val parts = mutableListOf<String>()
    repeat.rssi?.let { parts.add("$it dBm") }
    if (isMeshCore) {
        repeat.snr?.let { parts.add("↓ %.1f dB".format(it)) }
        repeat.remoteSnr?.let { parts.add("↑ %.1f dB".format(it)) }
    } else {
        repeat.snr?.let { parts.add("%.1f dB SNR".format(it)) }
        repeat.hops?.let { parts.add(if (it == 0) "direct" else "$it hop${if (it == 1) "" else "s"}") }
    }
    return parts.joinToString(" · ")
}

/**
 * Turns one ping into its one-line status text. For example, REPLIED with roundTripMs 1500 and
 * rssi -88 gives "Replied in 1.5s · -88 dBm".
 */
private fun pingDetail(ping: NetworkTestViewModel.RelayPing): String = when (ping.status) {
    NetworkTestViewModel.RelayPingStatus.PENDING -> "Pinging…"
    NetworkTestViewModel.RelayPingStatus.REPLIED -> buildList {
        // add returns true, so the let result is never null and the elvis fallback "Replied"
        // applies only when roundTripMs is null.
        ping.roundTripMs?.let { add("Replied in %.1fs".format(it / 1000.0)) } ?: add("Replied")
        ping.rssi?.let { add("$it dBm") }
        ping.snr?.let { add("%.1f dB SNR".format(it)) }
    }.joinToString(" · ")
    // A reply that came through a relay reports only its timing, never signal values.
    NetworkTestViewModel.RelayPingStatus.REPLIED_VIA_RELAY ->
        ping.roundTripMs?.let { "Replied through a relay in %.1fs, not direct".format(it / 1000.0) }
            ?: "Replied through a relay, not direct"
    NetworkTestViewModel.RelayPingStatus.RELAYED -> "Repeated by a neighbour, no reply"
    NetworkTestViewModel.RelayPingStatus.NO_REPLY -> "No reply"
}

/**
 * Shows one block per repeat, a title plus an optional metrics line, inside a column capped at
 * 180dp. The column scrolls on its own within the dialog's scrolling body, so a long list cannot
 * push the pings out of reach.
 */
@Composable
private fun RepeatList(
    dim: Color,
    isMeshCore: Boolean,
    protocol: NodeProtocol,
    contacts: List<Contact>,
    relayPresence: Map<String, ContactNetworkPresence>,
    repeats: List<NetworkTestViewModel.NetworkTestRepeat>,
) {
    // With no repeats the list draws nothing at all, not even an empty box.
    if (repeats.isEmpty()) return
    Column(
        modifier = Modifier
            .heightIn(max = 180.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        repeats.forEach { repeat ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = repeatTitle(isMeshCore, protocol, contacts, relayPresence, repeat),
                    style = MaterialTheme.typography.bodyMedium,
                )
                val metrics = repeatMetrics(isMeshCore, repeat)
                if (metrics.isNotEmpty()) {
                    Text(text = metrics, color = dim, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Draws a "RECENT RELAYS" header, then one row per ping: an icon chosen by status, the contact's
 * name and the pingDetail text. Pending shows a spinner, REPLIED a green check, REPLIED_VIA_RELAY
 * and RELAYED share an orange refresh icon, and NO_REPLY a dim cross. Unlike RepeatList, it has no
 * height cap.
 */
@Composable
private fun PingList(
    dim: Color,
    pings: List<NetworkTestViewModel.RelayPing>,
) {
    // With no pings, even the header is left out.
    if (pings.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "RECENT RELAYS",
            color = dim,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
        pings.forEach { ping ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (ping.status) {
                    NetworkTestViewModel.RelayPingStatus.PENDING ->
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    NetworkTestViewModel.RelayPingStatus.REPLIED ->
                        Icon(
                            Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF2E7D32),
                        )
                    NetworkTestViewModel.RelayPingStatus.REPLIED_VIA_RELAY,
                    NetworkTestViewModel.RelayPingStatus.RELAYED ->
                        Icon(
                            Icons.Filled.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFFEF6C00),
                        )
                    NetworkTestViewModel.RelayPingStatus.NO_REPLY ->
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = dim,
                        )
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Each name is kept to one line so that a long name does not push the detail
                    // text down.
                    Text(
                        text = ping.contact.displayName,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(text = pingDetail(ping), color = dim, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
