/*
 * Renders the Position card of the node settings screen as a stateless composable. The caller
 * passes in the mode, the precision values, a fixed-position snapshot and some flags, and gets the
 * user's choices back through callbacks. A MISMATCH mode replaces the whole card with a single
 * warning row that offers a reset. Any other mode stacks these parts in order: the mode row, the
 * precision row, a note about a stored position, the fixed-position button, a summary sentence,
 * then the map and altitude. `pending` switches the copy to future tense and the primary colour,
 * so the same card shows both the applied state and the state about to be applied.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import chat.ramble.android.ui.component.FixedPositionMiniMap
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.viewmodel.CHANNEL_PRECISION_OPTIONS
import chat.ramble.viewmodel.channelPrecisionLabel
import chat.ramble.viewmodel.NodeSettingsViewModel

/** Modes offered in the position dropdown. */
private val LOCATION_MODE_CHOICES = listOf(
    DeviceConfigSerializer.PositionMode.OFF,
    DeviceConfigSerializer.PositionMode.FIXED,
    DeviceConfigSerializer.PositionMode.DEVICE,
    DeviceConfigSerializer.PositionMode.PHONE
)

/** Human label for a dropdown option. */
private fun DeviceConfigSerializer.PositionMode.locationModeLabel(): String = when (this) {
    // The when has no else branch, so it must name every PositionMode. That is why MISMATCH gets a
    // label here even though LOCATION_MODE_CHOICES never offers it.
    DeviceConfigSerializer.PositionMode.OFF -> "Off"
    DeviceConfigSerializer.PositionMode.FIXED -> "Fixed"
    DeviceConfigSerializer.PositionMode.DEVICE -> "Device GPS"
    DeviceConfigSerializer.PositionMode.PHONE -> "Phone"
    DeviceConfigSerializer.PositionMode.MISMATCH -> "Custom"
}

/** How often the node broadcasts its position in this mode, or null for Off and the unsupported mismatch.
 * `pending` switches the tense so it reads as a description of what is about to happen rather than currently happening. */
private fun DeviceConfigSerializer.PositionMode.cadenceDescription(pending: Boolean = false): String? =
    when (this) {
        // Fixed coordinates never change, so only a periodic rebroadcast is described. DEVICE and
        // PHONE instead broadcast on movement, bounded by a minimum and a maximum interval.
        DeviceConfigSerializer.PositionMode.FIXED ->
            if (pending) "Will rebroadcast every 47 hours" else "Rebroadcasts every 47 hours"
        // OFF and MISMATCH fall through to null, which LocationCard reads as no cadence sentence
        // and no summary line.
        DeviceConfigSerializer.PositionMode.DEVICE, DeviceConfigSerializer.PositionMode.PHONE ->
            if (pending) "Will broadcast when you've moved 100m, at most every 10 minutes, at least every 47 hours"
            else "Broadcasts when you've moved 100m, at most every 10 minutes, at least every 47 hours"
        else -> null
    }

/**
 * The Position card: a mode row, a precision row, optional notes, then the
 * fixed position map and altitude row when applicable.
 */
@Composable
internal fun LocationCard(
    mode: DeviceConfigSerializer.PositionMode,
    precisionLabel: String?,
    precisionBits: Int?,
    maxPrecisionBits: Int = 32,
    onPickPrecision: (Int) -> Unit = {},
    fixedPosition: NodeSettingsViewModel.FixedPositionSnapshot?,
    enabled: Boolean,
    pending: Boolean,
    onPickMode: (DeviceConfigSerializer.PositionMode) -> Unit,
    onMismatchTap: () -> Unit,
    onForgetPosition: () -> Unit = {},
    hasStoredPosition: Boolean = false,
    onEditFixed: () -> Unit
) {
    // Computed once so the card takes exactly one of two layouts: the reset warning alone, or the
    // full set of controls.
    val isMismatch = mode == DeviceConfigSerializer.PositionMode.MISMATCH

    Card {
        Column(modifier = Modifier.fillMaxWidth()) {
            if (isMismatch) {
                // clickable is attached only when enabled, so a read-only card still shows the
                // warning but can't trigger a reset. It sits before padding so that the whole
                // padded row is the touch target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (enabled) Modifier.clickable(onClick = onMismatchTap) else Modifier)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The contentDescription lets screen readers announce the warning, since the
                    // red tint alone carries no meaning for them.
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = "Custom location config",
                        tint = Color.Red
                    )
                    // weight(1f) gives the text the width left after the icon and spacing, so long
                    // copy wraps instead of pushing the icon off the row.
                    Text(
                        text = "Position config differs from supported options. Tap to reset.",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // Mode row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(text = "Position", style = MaterialTheme.typography.bodyMedium)
                    // The weighted Box fills the rest of the row and aligns its content to the
                    // end, which keeps the control flush right whatever the label width.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        if (enabled) {
                            // Only the four modes in LOCATION_MODE_CHOICES are offered, so
                            // MISMATCH can never be picked from here.
                            DropdownChoice(
                                selected = mode,
                                options = LOCATION_MODE_CHOICES,
                                optionLabel = DeviceConfigSerializer.PositionMode::locationModeLabel,
                                onSelect = onPickMode,
                                true
                            )
                        } else {
                            // When editing is disabled, the current mode is shown as plain text
                            // dimmed to 60% alpha, matching the other read-only values in the
                            // card.
                            Text(
                                text = mode.locationModeLabel(),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
                // Precision belongs to position. There is nothing to configure when nothing is
                // being shared.
                if (mode != DeviceConfigSerializer.PositionMode.OFF) {
                    // The divider is inset 12dp to line up with the row's horizontal padding.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(text = "Precision", style = MaterialTheme.typography.bodyMedium)
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                            // Finds the first pair in CHANNEL_PRECISION_OPTIONS whose bit count
                            // matches and uses its name. Any bit count the list doesn't contain
                            // takes its short label, such as "Custom (20 bits)".
                            val precisionName = { bits: Int ->
                                CHANNEL_PRECISION_OPTIONS.firstOrNull { it.first == bits }
                                    ?.second ?: channelPrecisionLabel(bits)
                            }
                            when {
                                // Precision not read yet.
                                precisionBits == null -> CircularProgressIndicator(
                                    modifier = Modifier.size(14.dp),
                                    strokeWidth = 2.dp
                                )
                                // The null branch comes first, so here precisionBits is smart-cast
                                // to Int. Options are still listed above maxPrecisionBits but
                                // can't be chosen. For example, with maxPrecisionBits 16, any
                                // option whose bit count is 17 or more shows up disabled.
                                enabled -> DropdownChoice(
                                    selected = precisionBits,
                                    options = CHANNEL_PRECISION_OPTIONS.map { it.first },
                                    optionLabel = precisionName,
                                    onSelect = onPickPrecision,
                                    // Precision finer than the primary channel allows can't be picked.
                                    isSelectable = { it <= maxPrecisionBits }
                                )
                                else -> Text(
                                    text = precisionName(precisionBits),
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                    // Any cap below 32 means the channel limits precision. The cap's name is
                    // looked up the same way as precisionName, falling back to "Precise" when it
                    // isn't listed. The note is shown only while the card is editable.
                    if (enabled && maxPrecisionBits < 32) {
                        val open = CHANNEL_PRECISION_OPTIONS
                            .firstOrNull { it.first == maxPrecisionBits }?.second ?: "Precise"
                        Text(
                            text = "Anyone can read the primary channel, so the node limits " +
                                "position to $open. Give it a private key for finer precision.",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Position off stops the node broadcasting, but Ramble keeps the last position
                // it learned. Say so and offer to clear it.
                if (hasStoredPosition && mode == DeviceConfigSerializer.PositionMode.OFF) {
                    // This note and its button depend only on hasStoredPosition and OFF, not on
                    // enabled. The forget action therefore stays available even when the node's
                    // own settings can't be edited.
                    Text(
                        text = "Position is off, but Ramble still has an old position for " +
                            "this node. It's still drawn on maps and used for hop distances.",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(
                        onClick = onForgetPosition,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Forget stored position") }
                }
                // Fixed position button sits above the minimap and stays visible even when
                // there are no coordinates to draw.
                if (enabled && mode == DeviceConfigSerializer.PositionMode.FIXED) {
                    // The label reads "Set" when there is no snapshot and "Edit" when there is
                    // one. Both call the same onEditFixed.
                    TextButton(
                        onClick = onEditFixed,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = if (fixedPosition != null) "Edit fixed position"
                            else "Set fixed position"
                        )
                    }
                }
                // Supporting copy lives below the position, precision and button rows, since it
                // describes the result of those choices.
                val freshness = if (pending) "will be shared" else "shared"
                // cadence is null for OFF, which keeps OFF out of the summary branch. It also
                // picks the future-tense wording when pending.
                val cadence = mode.cadenceDescription(pending)
                // A pending Fixed choice is excluded, so an unsaved switch to Fixed still
                // describes its future cadence, even without coordinates.
                val fixedHasNoPin = mode == DeviceConfigSerializer.PositionMode.FIXED &&
                    fixedPosition == null && !pending
                // A Fixed node with no coordinates is not sharing a position, so the cadence line
                // is skipped; the warning below covers it.
                if (cadence != null && !fixedHasNoPin) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                    // The three cases are checked in order. With no precisionLabel, the label has
                    // not been read yet. A nonzero precisionBits names the level, and a null
                    // precisionBits with a known label also lands here. Exactly 0 says the channel
                    // carries nothing. For example, FIXED with pending true and label L reads
                    // "Position will be shared on primary channel at L-level precision. Will
                    // rebroadcast every 47 hours."
                    val ground = when {
                        // Precision setting not read yet.
                        precisionLabel == null ->
                            "Position $freshness on primary channel. Reading the precision setting… $cadence."
                        // 0 bits means the channel carries no position at all, so say so rather
                        // than naming a precision level.
                        precisionBits != 0 ->
                            "Position $freshness on primary channel at $precisionLabel-level precision. $cadence."
                        else -> "The primary channel carries no position. $cadence."
                    }
                    // The primary colour marks the sentence as describing unsaved changes.
                    // Otherwise it uses the quieter onSurfaceVariant.
                    Text(
                        text = ground,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = if (pending) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else if (pending && mode == DeviceConfigSerializer.PositionMode.OFF) {
                    // Only reached when the summary is skipped. OFF has no cadence, so turning
                    // position off while pending gets its own confirmation line instead.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                    Text(
                        text = "Position broadcasting will be turned off.",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // The map section depends only on the mode, not on enabled. A read-only Fixed node
                // still shows its coordinates or the no-coordinates warning.
                if (mode == DeviceConfigSerializer.PositionMode.FIXED) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                    if (fixedPosition != null) {
                        // Until precision is read, the map is drawn at 32 bits. The tap opens the
                        // editor only when enabled, so on a read-only card it does nothing.
                        FixedPositionMiniMap(
                            lat = fixedPosition.latitude,
                            lon = fixedPosition.longitude,
                            precision = precisionBits ?: 32,
                            onTap = { if (enabled) onEditFixed() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                                .height(140.dp)
                        )
                        // Altitude row, skipped for snapshots reported by the node.
                        if (!fixedPosition.reportedByNode) {
                            // Altitude is shown only for snapshots that didn't come from the node.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(text = "Altitude", style = MaterialTheme.typography.bodyMedium)
                                // The value is printed as stored with an "m" suffix. Monospace
                                // keeps the digits a steady width as the value changes.
                                Text(
                                    text = "${fixedPosition.altitudeMeters} m",
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    } else if (!pending) {
                        // This is the same condition as fixedHasNoPin (Fixed, no snapshot, not
                        // pending), so it stands in for the cadence sentence skipped above. It
                        // uses a fixed colour literal rather than a theme colour.
                        Text(
                            text = "Fixed position is on, but the node has no coordinates, " +
                                "so it isn't sharing a position. Tap Edit to set one.",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color(0xFFFF9500),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
