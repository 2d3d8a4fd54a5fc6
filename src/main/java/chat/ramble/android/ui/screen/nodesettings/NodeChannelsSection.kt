/*
 * Renders the node settings channels card in two modes: a read-only view built from the node's
 * slots, and an edit mode where a primary and a set of cached secondaries are staged locally and
 * handed to onApply only on Save. NodeChannelsSection owns the staging state (editing,
 * stagedPrimaryId, stagedSecondaryIds) and passes it down to EditRows, whose onPrimary and
 * onToggle callbacks are the only code that changes it while editing. Each press of Edit reseeds
 * the staging from the current assignments, so Cancel needs no cleanup. PrimaryRow, ChannelsHint,
 * KindIcon and listName are shared display helpers, and only Meshtastic nodes get a primary.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelCategory
import chat.ramble.domain.model.NetworkColors
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.classifyChannel
import chat.ramble.viewmodel.NodeSettingsViewModel

/** Channel assignment management: shows the node's channels and lets the user
 * stage a primary channel and the cached secondaries before applying them. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NodeChannelsSection(
    node: Node,
    slots: List<NodeSettingsViewModel.ChannelSlot>,
    networkChannels: List<NodeSettingsViewModel.NetworkChannelChoice>,
    watching: Boolean,
    /** Whether the position broadcast is on. */
    positionOn: Boolean,
    /** Precision label for the position broadcast; null shows a progress
     * indicator instead. */
    precisionLabel: String?,
    locked: Boolean,
    onApply: (primaryId: String?, cachedSecondaryIds: Set<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // For any other protocol primarySlot and primaryId stay null, and the staged primary is
    // neither compared for dirtiness nor sent to onApply.
    val hasPrimary = node.protocol == NodeProtocol.MESHTASTIC
    // The primary is whichever slot has slotIndex 0; if no slot has it, primaryId is null and no
    // primary row is drawn.
    val primarySlot = if (hasPrimary) slots.firstOrNull { it.assignment.slotIndex == 0 } else null
    val primaryId = primarySlot?.channel?.id

    // The baseline secondaries are the choices already on the node, with the primary removed so it
    // is never counted as both primary and secondary.
    val onNodeChannels = networkChannels.filter { it.isOnNode && it.channel.id != primaryId }
    val initialSecondaryIds = onNodeChannels.map { it.channel.id }.toSet()
    // Without a network id the Edit button is not shown at all, so edit mode cannot be entered.
    val canEdit = node.networkId != null

    // The staging values persist across recompositions through remember, but they only matter
    // while editing is true and are overwritten each time Edit is pressed.
    var editing by remember { mutableStateOf(false) }
    var stagedPrimaryId by remember { mutableStateOf<String?>(null) }
    var stagedSecondaryIds by remember { mutableStateOf(emptySet<String>()) }

    // Strips the staged primary from the secondary set, e.g. primary "a" with staged secondaries
    // {a, b} gives {b}; both the dirty check and Save go through this.
    fun keptWithoutPrimary(): Set<String> = stagedSecondaryIds - setOfNotNull(stagedPrimaryId)

    val chosenSecondaries = keptWithoutPrimary()
    // The baseline is stripped of the same staged primary so both sides compare alike. Example:
    // baseline {b, c}, primary p; picking b gives staged {c, p}, compared against {c}, so the form
    // is dirty.
    val initialSecondariesWithoutPrimary =
        initialSecondaryIds - setOfNotNull(stagedPrimaryId)
    // Save is enabled only when the primary differs (Meshtastic only) or the stripped secondary
    // set differs; toggling a switch off and back on leaves it disabled.
    val dirty = (hasPrimary && stagedPrimaryId != primaryId) ||
        chosenSecondaries != initialSecondariesWithoutPrimary

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Channels", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.Top) {
                if (editing) {
                    // Cancel only leaves edit mode; the stale staged values are harmless because
                    // Edit reseeds them.
                    TextButton(onClick = { editing = false }) { Text("Cancel") }
                    // Save sends null as the primary for non-Meshtastic nodes and recomputes the
                    // stripped secondaries at click time, then exits edit mode.
                    TextButton(
                        onClick = {
                            onApply(
                                if (hasPrimary) stagedPrimaryId else null,
                                keptWithoutPrimary(),
                            )
                            editing = false
                        },
                        enabled = dirty,
                    ) { Text("Save") }
                } else if (canEdit) {
                    // Seeds the staging from the live assignments before switching modes; the
                    // button stays visible but disabled while locked.
                    TextButton(
                        onClick = {
                            stagedPrimaryId = if (hasPrimary) primaryId else null
                            stagedSecondaryIds = initialSecondaryIds
                            editing = true
                        },
                        enabled = !locked,
                    ) { Text("Edit") }
                }
            }
        }
        Card {
            Column(Modifier.padding(vertical = 4.dp)) {
                // Edit mode lists every network channel choice rather than the node's slots, so
                // channels not yet on the node can be switched on.
                if (editing) {
                    EditRows(
                        node = node,
                        choices = networkChannels,
                        hasPrimary = hasPrimary,
                        primaryId = stagedPrimaryId,
                        kept = stagedSecondaryIds,
                        positionOn = positionOn,
                        watching = watching,
                        onPrimary =
                            { id ->
                                val old = stagedPrimaryId
                                if (old != null && old != id) {
                                    // The outgoing primary is moved into the secondaries so it
                                    // stays cached, and the new primary is then removed from them.
                                    // Example: primary p with secondaries {b}; choosing b yields
                                    // primary b and secondaries {p}.
                                    stagedSecondaryIds = stagedSecondaryIds + old
                                }
                                stagedPrimaryId = id
                                stagedSecondaryIds = stagedSecondaryIds - id
                            },
                        onToggle = { id, on ->
                            stagedSecondaryIds =
                                if (on) stagedSecondaryIds + id
                                else stagedSecondaryIds - id
                        },
                    )
                } else {
                    // The read-only chips are the slots that are neither the primary nor live,
                    // ordered by slot index.
                    val nonPrimarySlots =
                        slots
                            .filter { it.assignment.id != primarySlot?.assignment?.id && !it.assignment.isLive }
                            .sortedBy { it.assignment.slotIndex }
                    // all() is true for an empty list, so a node with no slots also shows the
                    // placeholder text.
                    if (slots.all { it.assignment.isLive }) {
                        Text(
                            "No channels",
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // primarySlot can only be non-null for Meshtastic nodes, so non-Meshtastic
                    // nodes never show this row.
                    if (primarySlot != null) {
                        PrimaryRow(
                            node,
                            primarySlot,
                            positionOn && (node.protocol == NodeProtocol.MESHTASTIC),
                            precisionLabel,
                        )
                    }
                    ChannelsHint(
                        node,
                        watching,
                        positionOn,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                    // The flow row is skipped entirely when there are no chips, so no empty padded
                    // area is laid out.
                    if (nonPrimarySlots.isNotEmpty()) {
                        FlowRow(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) { ChannelChips(nonPrimarySlots, node) }
                    }
                }
            }
        }
    }
}

/** Primary channel row with its kind icon and, while the position broadcast is
 * on, the precision sub-line. */
@Composable
private fun PrimaryRow(
    node: Node,
    slot: NodeSettingsViewModel.ChannelSlot,
    positionOn: Boolean,
    precisionLabel: String?,
) {
    // An empty channel name shows an italic "Primary" placeholder, and the trailing "Primary"
    // label marks the row either way.
    val channel = slot.channel
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KindIcon(node, channel, Modifier.size(14.dp))
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            if (channel.name.isEmpty()) {
                Text(
                    "Primary",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontStyle = FontStyle.Italic,
                )
            } else {
                Text(channel.name)
            }
            if (positionOn) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.LocationOn,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A null label means the precision is not known yet, so a small spinner stands
                    // in for the text.
                    if (precisionLabel == null) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(start = 4.dp).size(10.dp),
                            strokeWidth = 1.5.dp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        Text(
                            precisionLabel,
                            modifier = Modifier.padding(start = 2.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        Text(
            "Primary",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Draws edit mode: an optional primary dropdown, the hint text, then one switch row per choice. It
 * holds no staged data of its own; it reads primaryId and kept from the caller and reports every
 * change through onPrimary and onToggle.
 */
@Composable
private fun EditRows(
    node: Node,
    choices: List<NodeSettingsViewModel.NetworkChannelChoice>,
    hasPrimary: Boolean,
    primaryId: String?,
    kept: Set<String>,
    positionOn: Boolean,
    watching: Boolean,
    onPrimary: (String) -> Unit,
    onToggle: (String, Boolean) -> Unit,
) {
    if (hasPrimary) {
        // Primary picker: the whole value row is the click target, not just
        // the small dropdown arrow.
        var open by remember { mutableStateOf(false) }
        // If the staged primary is not among the choices, current is null and only the dropdown
        // arrow is shown.
        val current = choices.firstOrNull { it.channel.id == primaryId }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Primary", modifier = Modifier.weight(1f))
            Box {
                Row(
                    modifier = Modifier.clickable { open = true }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (current != null) {
                        KindIcon(node, current.channel, Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            listName(current.channel),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Default.ArrowDropDown,
                        contentDescription = "Choose primary channel",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Each item reports its id through onPrimary and closes the menu; the trailing
                // icon is given the staged primaryId to compare against.
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    choices.forEach { choice ->
                        DropdownMenuItem(
                            text = { ChoiceLabel(choice) },
                            leadingIcon = { ChoiceLeading(node, choice) },
                            trailingIcon = { ChoiceTrailing(choice, primaryId) },
                            onClick = {
                                onPrimary(choice.channel.id)
                                open = false
                            },
                        )
                    }
                }
            }
        }
    }
    ChannelsHint(
        node,
        watching,
        positionOn,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
    choices.forEach { choice ->
        // The staged primary is always kept, so its switch is pinned on.
        val pinned = hasPrimary && choice.channel.id == primaryId
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KindIcon(node, choice.channel, Modifier.size(14.dp))
            Spacer(Modifier.width(8.dp))
            Text(listName(choice.channel), modifier = Modifier.weight(1f))
            // A switch is checked when pinned or when its id is in kept; flipping it reports the
            // id and the new state, and the caller adds or removes that id.
            Switch(
                checked = pinned || choice.channel.id in kept,
                onCheckedChange = { onToggle(choice.channel.id, it) },
                enabled = !pinned,
            )
        }
    }
}

/**
 * Shows the Meshtastic primary line only while not watching, worded by whether position broadcasts
 * are on; the caching explanation is always shown.
 */
@Composable
private fun ChannelsHint(node: Node, watching: Boolean, positionOn: Boolean, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (node.protocol == NodeProtocol.MESHTASTIC && !watching) {
            val primaryCarries = if (positionOn) {
                "The Primary channel carries the automatic info and position broadcasts."
            } else {
                "The Primary channel carries the automatic info broadcasts."
            }
            Text(
                primaryCarries,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "The node will cache messages on the enabled channels below while not connected to your phone. The others will receive messages only while connected.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Kind indicator for one channel row. The network's public channel wins over
 * hashtag detection (e.g. a public channel named "#playground" still reads as
 * public). */
@Composable
internal fun KindIcon(
    node: Node,
    channel: Channel,
    modifier: Modifier = Modifier,
) {
    // When node.network is null or does not match the channel, classification falls back to
    // classifyChannel with the node's protocol.
    val category =
        node.network?.takeIf { it.matchesPublicChannel(channel) }?.let {
            ChannelCategory.PUBLIC
        } ?: classifyChannel(channel, node.protocol)
    val icon =
        when (category) {
            ChannelCategory.PUBLIC -> Icons.Default.Public
            ChannelCategory.PRIVATE -> Icons.Default.Lock
            ChannelCategory.HASHTAG -> Icons.Default.Tag
        }
    val tint =
        when (category) {
            // Only public channels are tinted, using the integer from NetworkColors.resolve(node)
            // wrapped in Color; other kinds use the theme's variant colour.
            ChannelCategory.PUBLIC -> Color(NetworkColors.resolve(node))
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
    // The enum name serves as the icon's accessibility description.
    Icon(icon, contentDescription = category.name, modifier = modifier, tint = tint)
}

/**
 * Builds the list label: an empty name reads "Primary", and one leading "#" is dropped, e.g.
 * "#playground" becomes "playground" while "##x" becomes "#x".
 */
internal fun listName(channel: Channel): String =
    when {
        channel.name.isEmpty() -> "Primary"
        channel.name.startsWith("#") -> channel.name.drop(1)
        else -> channel.name
    }
