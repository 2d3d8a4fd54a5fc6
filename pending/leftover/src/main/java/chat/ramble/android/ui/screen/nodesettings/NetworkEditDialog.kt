/*
 * Builds the edit dialog for one network, seeding local Compose state from the network being
 * edited or, if there is none, from a prefill. On each recomposition it derives protocol-specific
 * values: for APRS, the parsed frequency, its validity and region; for Meshtastic, a preset label
 * and a slot number. Those values and a setter for each field go to NetworkEditDialogBody, which
 * calls onSave or opens a confirmation. The remove-contacts, deactivate and delete confirmations
 * are alert dialogs drawn alongside the main dialog, and only when an existing network is present.
 */
package chat.ramble.android.ui.screen.nodesettings

import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import chat.ramble.domain.model.MeshtasticPresetTable
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.aprs.AprsRegion
import chat.ramble.protocol.aprs.AprsRegionDefaults
import chat.ramble.protocol.meshtastic.MeshtasticPacketParser
import chat.ramble.viewmodel.RailViewModel
import org.koin.compose.koinInject

@Composable
fun NetworkEditDialog(
    existing: Network? = null,
    prefill: Network? = null,
    protocol: NodeProtocol,
    onDismiss: () -> Unit,
    onSave: (
        name: String,
        region: Int?,
        modemPreset: Int?,
        slot: Int?,
        frequency: Long?,
        bandwidth: Int?,
        spreadFactor: Int?,
        color: String?,
        publicChannelPsk: ByteArray?,
        codingRate: Int?,
        publicChannelName: String?,
        baud: Int?,
    ) -> Unit,
    onDelete: () -> Unit,
    onRemoveContacts: (removeFavorites: Boolean) -> Unit = {},
) {
    val isStandardMeshtastic = protocol == NodeProtocol.MESHTASTIC

    val isAprs = protocol == NodeProtocol.APRS

    // An existing network wins over a prefill, so a prefill only seeds the fields when creating a
    // new network.
    val initialEdit = existing ?: prefill
    var name by remember { mutableStateOf(initialEdit?.name ?: "") }
    var color by remember { mutableStateOf(initialEdit?.color) }
    var showRemoveContactsConfirm by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showDeactivateConfirm by remember { mutableStateOf(false) }
    // The view model comes from Koin injection rather than from the caller, and is used here only
    // to deactivate a network.
    val appViewModel = koinInject<RailViewModel>()

    // Deactivation needs an id, so with no existing network it only dismisses the dialog.
    fun deactivate() {
        if (existing != null) appViewModel.deactivateNetwork(existing.id)
        onDismiss()
    }
    // Favorites are preserved by default; the choice stays in state across reopenings of the
    // remove-contacts confirmation.
    var preserveFavorites by remember { mutableStateOf(true) }
    var community by remember { mutableStateOf(initialEdit?.community ?: "") }

    // With no source network, or no stored region, the region index starts at 1.
    var regionIndex by remember { mutableStateOf(initialEdit?.region ?: 1) }
    // A stored bandwidth of 62000 Hz is treated as 62500 Hz
    var bandwidthKhz by remember(initialEdit?.id) {
        mutableStateOf(
            initialEdit?.bandwidth?.takeIf { it > 0 }?.let { if (it == 62000) 62500 else it } ?: 250000,
        )
    }
    // Keyed on the source id like the bandwidth; a missing or non-positive spread factor becomes
    // 11.
    var spreadFactor by remember(initialEdit?.id) {
        mutableStateOf(
            initialEdit?.spreadFactor?.takeIf { it > 0 } ?: 11,
        )
    }
    // Kept as text so partial input can be edited; APRS networks with no stored frequency start at
    // the default APRS region frequency, and all other protocols start blank.
    var frequencyMhz by remember {
        mutableStateOf(
            initialEdit?.frequency?.let { hzToMhzString(it) }
                ?: if (isAprs) hzToMhzString(AprsRegion.DEFAULT.frequencyHz) else "",
        )
    }
    var baud by remember { mutableStateOf(initialEdit?.baud ?: 1200) }
    // Reparsed from the text on every recomposition, so unparsable input gives null and marks the
    // frequency invalid. Non-APRS protocols always count as valid.
    val aprsFrequencyHz = if (isAprs) AprsRegionDefaults.parseFrequencyMhz(frequencyMhz) else null
    val aprsRegion = AprsRegion.forFrequency(aprsFrequencyHz)
    val aprsFrequencyValid = !isAprs || aprsFrequencyHz != null
    // The PSK toggle starts on only when the source network has both a non-empty channel name and
    // a PSK.
    var hasPsk by remember {
        mutableStateOf(
            initialEdit != null &&
                initialEdit.publicChannelName.isNotEmpty() &&
                initialEdit.publicChannelPsk != null,
        )
    }
    var publicChannelName by remember {
        mutableStateOf(initialEdit?.publicChannelName ?: "")
    }
    // NO_WRAP keeps the Base64 text on one line for the text field; with no PSK the field starts
    // empty.
    var pskBase64 by remember {
        mutableStateOf(
            initialEdit
                ?.publicChannelPsk
                ?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: "",
        )
    }

    val presetNameForLabel =
        if (isStandardMeshtastic) MeshtasticPresetTable.derivePresetName(bandwidthKhz, spreadFactor) else null
    // Text that does not parse as a float gives no slot. The bandwidth is converted with
    // bandwidthHzToKhz before the slot calculation.
    val slotVal =
        if (isStandardMeshtastic) {
            frequencyMhz.toFloatOrNull()?.let {
                MeshtasticPacketParser.computeSlotFromFrequency(
                    regionIndex,
                    it,
                    MeshtasticPacketParser.bandwidthHzToKhz(bandwidthKhz),
                )
            }
        } else {
            null
        }

    // Turning off the platform default width lets the dialog body size itself.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        NetworkEditDialogBody(
            network = existing,
            onDismiss = onDismiss,
            isAprs = isAprs,
            aprsFrequencyHz = aprsFrequencyHz,
            bandwidthKhz = bandwidthKhz,
            spreadFactor = spreadFactor,
            isStandardMeshtastic = isStandardMeshtastic,
            aprsFrequencyValid = aprsFrequencyValid,
            name = name,
            color = color,
            community = community,
            baud = baud,
            hasPsk = hasPsk,
            pskBase64 = pskBase64,
            frequencyMhz = frequencyMhz,
            regionIndex = regionIndex,
            publicChannelName = publicChannelName,
            presetNameForLabel = presetNameForLabel,
            protocol = protocol,
            slotVal = slotVal,
            aprsRegion = aprsRegion,
            appViewModel = appViewModel,
            onBandwidthKhzChange = { bandwidthKhz = it },
            onSpreadFactorChange = { spreadFactor = it },
            onNameChange = { name = it },
            onColorChange = { color = it },
            onCommunityChange = { community = it },
            onBaudChange = { baud = it },
            onHasPskChange = { hasPsk = it },
            onPublicChannelNameChange = { publicChannelName = it },
            onPskBase64Change = { pskBase64 = it },
            onFrequencyMhzChange = { frequencyMhz = it },
            onRegionIndexChange = { regionIndex = it },
            onSave = onSave,
            onDeactivateStart = { showDeactivateConfirm = true },
            onRemoveContactsStart = { showRemoveContactsConfirm = true },
            onDeleteStart = { showDeleteConfirm = true },
        )
    }

    // The switch is inverted here: with "Preserve favorites" on, onRemoveContacts receives false,
    // meaning favorites are not removed.
    if (showRemoveContactsConfirm && existing != null) {
        AlertDialog(
            onDismissRequest = { showRemoveContactsConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRemoveContactsConfirm = false
                        onRemoveContacts(!preserveFavorites)
                    },
                ) {
                    Text("Remove", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveContactsConfirm = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Remove contacts") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "All contacts and infrastructure for this network will be removed from the app, and from any node currently connected on this network.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Preserve favorites",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Switch(
                            checked = preserveFavorites,
                            onCheckedChange = { preserveFavorites = it },
                        )
                    }
                }
            },
        )
    }

    if (showDeactivateConfirm && existing != null) {
        AlertDialog(
            onDismissRequest = { showDeactivateConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeactivateConfirm = false
                    deactivate()
                }) { Text("Deactivate") }
            },
            dismissButton = { TextButton(onClick = { showDeactivateConfirm = false }) { Text("Cancel") } },
            title = { Text("Deactivate network?") },
            text = { Text("This network will be deactivated.") },
        )
    }

    // Confirming clears the flag and calls onDelete; closing the main dialog is left to the
    // caller.
    if (showDeleteConfirm && existing != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    onDelete()
                }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") } },
            title = { Text("Delete network?") },
            text = { Text("This network will be deleted.") },
        )
    }
}

/**
 * Truncates below one kHz rather than rounding and always prints three decimals. For example,
 * 144390000 Hz becomes 144390 kHz, which gives "144.390", and 915062500 Hz gives "915.062".
 */
private fun hzToMhzString(hz: Long): String {
    val khz = hz / 1000L
    val mhzInt = khz / 1000L
    // For negative input the remainder is negative and is clamped to 0, so -1500000 Hz gives
    // "-1.000".
    val khzFrac = (khz % 1000L).toInt().coerceIn(0, 999)
    return buildString {
        append(mhzInt)
        append('.')
        append(khzFrac.toString().padStart(3, '0'))
    }
}

/**
 * Rounds to the nearest hertz with Math.rint (ties go to even) so floating-point error from the
 * multiply does not truncate. For example, 144.39 gives 144390000.
 */
private fun mhzStringToHz(mhz: Double): Long = Math.rint(mhz * 1_000_000.0).toLong()
