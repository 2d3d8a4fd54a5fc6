/*
 * The sections of the network add/edit form: the read-only APRS and Meshtastic radio values, the
 * editable MeshCore radio and pairing rows, the actions block with its confirmation dialogs, and
 * the field editors the radio and identity rows are built from. Every editor writes straight into
 * the caller's MutableState. The derive helpers turn the form state into the preset label, the
 * slot and the APRS region the form shows.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.MeshtasticPresetTable
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.aprs.AprsRegion
import chat.ramble.protocol.aprs.AprsRegionDefaults
import chat.ramble.protocol.meshtastic.MeshtasticPacketParser
import chat.ramble.viewmodel.RailViewModel

/** The fixed APRS channel: its region preset and frequency, shown read-only. */
@Composable
internal fun AprsFrequencySection(aprsFrequencyHz: Long?, aprsRegion: AprsRegion) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        EditSection(header = "Radio") {
            EditRow(label = "Region") { Text(aprsRegion.label) }
            EditRowDivider()
            EditRow(label = "Frequency") { Text((aprsFrequencyHz ?: aprsRegion.frequencyHz).let { hzToMhzString(it) } + " MHz") }
            EditRowDivider()
            EditRow(label = "Baud") { Text(aprsRegion.baud.toString()) }
        }
    }
}

@Composable
internal fun AprsInfoText() = Text(
    "Ramble cannot tune a KISS TNC. Set the radio to this frequency yourself.",
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    modifier = Modifier.padding(horizontal = 16.dp),
)

/**
 * A Meshtastic network's radio comes from the node's preset, so it is shown, not edited: region,
 * preset (or raw bandwidth and spread factor when no preset matches), frequency and slot.
 */
@Composable
internal fun MeshtasticReadOnlySection(
    frequencyTextState: MutableState<String>,
    regionState: MutableState<Int>,
    bandwidthHzState: MutableState<Int>,
    spreadFactorState: MutableState<Int>,
    nameState: MutableState<String>,
    derivedSlot: Int?,
) {
    val preset = MeshtasticPresetTable.derivePresetName(bandwidthHzState.value, spreadFactorState.value)
    Column(Modifier.padding(horizontal = 16.dp)) {
        EditSection(
            header = "Radio",
            descriptor = "Set by the node's LoRa config when a node joins ${nameState.value.ifBlank { "this network" }}.",
        ) {
            EditRow(label = "Region") { Text(MeshtasticPacketParser.regionName(regionState.value)) }
            EditRowDivider()
            EditRow(label = "Preset") {
                Text(preset ?: "${MeshtasticPacketParser.formatBandwidthHz(bandwidthHzState.value)} SF${spreadFactorState.value}")
            }
            EditRowDivider()
            EditRow(label = "Frequency") { Text(frequencyTextState.value.ifBlank { "—" } + " MHz") }
            derivedSlot?.let { slot ->
                EditRowDivider()
                EditRow(label = "Slot") { Text(slot.toString()) }
            }
        }
    }
}

/**
 * MeshCore radio rows. The derived preset is the descriptor; while it is empty the values do not
 * make a usable radio and the form cannot be saved.
 */
@Composable
internal fun MeshcoreRadioSection(
    frequencyTextState: MutableState<String>,
    regionState: MutableState<Int>,
    bandwidthHzState: MutableState<Int>,
    spreadFactorState: MutableState<Int>,
    nameState: MutableState<String>,
    derivedPreset: String,
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        EditSection(
            header = "Radio",
            note = "Ramble is experimental radio software. It is your responsibility to configure your radio within the rules of your locale.",
            descriptor = derivedPreset.ifEmpty { "Enter a frequency, bandwidth and spread factor." },
        ) {
            EditRow(label = "Frequency") { NetworkEditFrequencyField(frequencyTextState) }
            EditRowDivider()
            EditRow(label = "Bandwidth") { BandwidthDropdownContent(bandwidthHz = bandwidthHzState)() }
            EditRowDivider()
            EditRow(label = "Spread Factor") {
                SpreadFactorDropdownContent(isMeshtastic = false, spreadFactor = spreadFactorState)()
            }
        }
    }
}

/** The public (pairing) channel, community and baud of a MeshCore network. */
@Composable
internal fun MeshcorePairingSection(
    hasPublicState: MutableState<Boolean>,
    publicNameState: MutableState<String>,
    publicPskB64State: MutableState<String>,
    communityState: MutableState<String>,
    baudState: MutableState<Int?>,
) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        EditSection(header = "Public Channel") {
            EditRow(label = "Enabled") { HasPublicSwitchContent(hasPublicState)() }
            if (hasPublicState.value) {
                EditRowDivider()
                EditRow(label = "Name") { PublicNameFieldContent(publicNameState)() }
                EditRowDivider()
                EditRow(label = "Key (base64)") { PublicPskFieldContent(publicPskB64State)() }
            }
        }
        EditSection(header = "Grouping") {
            EditRow(label = "Community") { NetworkEditCommunityContent(communityState) }
            EditRowDivider()
            EditRow(label = "Baud") { NetworkEditBaudDropdown(baudState) }
        }
    }
}

/**
 * Deactivate, remove contacts and delete for a saved network; a new network has none. A network
 * without a live node is deactivated at once, otherwise onDeactivate asks first.
 */
@Composable
internal fun NetworkActionsSection(
    existing: Network?,
    railVm: RailViewModel,
    onDismiss: () -> Unit,
    onDeactivate: () -> Unit,
    onRemoveContacts: () -> Unit,
    onDelete: () -> Unit,
) {
    val network = existing ?: return
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = {
            if (railVm.hasLiveNode(network.id)) {
                onDeactivate()
            } else {
                railVm.deactivateNetwork(network.id)
                onDismiss()
            }
        }) { Text("Deactivate Network") }
        TextButton(onClick = onRemoveContacts) { Text("Remove Network Contacts") }
        TextButton(onClick = onDelete) { Text("Delete Network", color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
internal fun DeleteNetworkConfirmDialog(
    showDeleteConfirmState: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onRemove: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { showDeleteConfirmState.value = false },
        confirmButton = {
            TextButton(onClick = {
                showDeleteConfirmState.value = false
                onRemove()
                onDismiss()
            }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = { showDeleteConfirmState.value = false }) { Text("Cancel") } },
        title = { Text("Delete network?") },
        text = { Text("This network will be deleted.") },
    )
}

/** Deactivating a network with a live node disconnects it: onPulse(false) turns the network off. */
@Composable
internal fun DeactivateNetworkConfirmDialog(
    showDeactivateConfirmState: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onPulse: (Boolean) -> Unit,
) {
    AlertDialog(
        onDismissRequest = { showDeactivateConfirmState.value = false },
        confirmButton = {
            TextButton(onClick = {
                showDeactivateConfirmState.value = false
                onPulse(false)
                onDismiss()
            }) { Text("Deactivate") }
        },
        dismissButton = { TextButton(onClick = { showDeactivateConfirmState.value = false }) { Text("Cancel") } },
        title = { Text("Deactivate network?") },
        text = { Text("Its connected node will be disconnected.") },
    )
}

@Composable
internal fun RegionFieldContent(aprsRegion: AprsRegion?, frequencyText: MutableState<String>) =
    NetworkEditAprsRegionDropdown(aprsRegion, frequencyText)

@Composable
internal fun ProtocolFieldContent(protocol: NodeProtocol) = NetworkEditProtocolLabel(protocol)

@Composable
internal fun MeshtasticRegionContent(region: MutableState<Int>) = DropdownChoice(
    selected = region.value,
    options = MeshtasticPacketParser.REGION_IDS,
    optionLabel = MeshtasticPacketParser::regionName,
    onSelect = { region.value = it },
)

@Composable
internal fun FrequencyFieldContent(frequencyText: MutableState<String>) = NetworkEditFrequencyField(frequencyText)

@Composable
internal fun BaudFieldContent(baud: MutableState<Int>) = DropdownChoice(
    selected = baud.value,
    options = AprsRegionDefaults.BAUD_RATES,
    optionLabel = Int::toString,
    onSelect = { baud.value = it },
)

/** Names are cut at 32 characters, as the form's Save does. */
@Composable
internal fun NetworkEditNameContent(nameState: MutableState<String>) = BasicEditField(
    value = nameState.value,
    onValueChange = { nameState.value = it.take(32) },
    placeholder = "Name",
    modifier = Modifier.fillMaxWidth(),
)

@Composable
internal fun NetworkEditCommunityContent(communityState: MutableState<String>) = BasicEditField(
    value = communityState.value,
    onValueChange = { communityState.value = it },
    placeholder = "None",
    modifier = Modifier.fillMaxWidth(),
)

/** HSV to an opaque colour; hue in degrees, saturation and value in 0..1. */
internal fun hsvToColor(hue: Float, saturation: Float, value: Float): Color =
    Color.hsv(hue.coerceIn(0f, 360f) % 360f, saturation.coerceIn(0f, 1f), value.coerceIn(0f, 1f))

internal fun aprsRegionFor(aprsFrequencyHz: Long?): AprsRegion? = AprsRegion.forFrequency(aprsFrequencyHz)

/**
 * The preset the form's radio values make. Meshtastic: the named preset for the bandwidth and
 * spread factor, else empty. MeshCore: "869.525 MHz · 250 kHz · SF11" once the frequency parses and the
 * bandwidth and spread factor are allowed values, else empty (which keeps Save off). APRS: empty.
 */
internal fun deriveCombinedPreset(
    protocol: NodeProtocol?,
    frequencyTextState: MutableState<String>,
    spreadFactorState: MutableState<Int>,
    bandwidthHzState: MutableState<Int>,
    existing: Network?,
    aprsFrequencyHz: Long?,
    regionState: MutableState<Int>,
): String = when (protocol) {
    NodeProtocol.MESHTASTIC ->
        MeshtasticPresetTable.derivePresetName(bandwidthHzState.value, spreadFactorState.value).orEmpty()
    NodeProtocol.MESHCORE -> {
        val mhz = frequencyTextState.value.toDoubleOrNull()
        val bw = bandwidthHzState.value
        val sf = spreadFactorState.value
        if (mhz == null || mhz <= 0.0 ||
            bw !in MeshtasticPacketParser.ALLOWED_BANDWIDTHS_HZ ||
            sf !in MeshtasticPacketParser.allowedSpreadFactors(true)
        ) {
            ""
        } else {
            "${frequencyTextState.value.trim()} MHz · ${MeshtasticPacketParser.formatBandwidthHz(bw)} · SF$sf"
        }
    }
    else -> ""
}

/** A Meshtastic network's slot is the stored one; other protocols have none. */
internal fun deriveSlot(
    protocol: NodeProtocol?,
    frequencyTextState: MutableState<String>,
    railVm: RailViewModel?,
    existing: Network?,
    aprsFrequencyHz: Long?,
): Int? = if (protocol == NodeProtocol.MESHTASTIC) existing?.frequencySlot else null

internal fun hzToMhzString(hz: Long): String {
    val khz = hz / 1000L
    val mhzInt = khz / 1000L
    val khzFrac = (khz % 1000L).toInt().coerceIn(0, 999)
    return buildString {
        append(mhzInt)
        append('.')
        append(khzFrac.toString().padStart(3, '0'))
    }
}
