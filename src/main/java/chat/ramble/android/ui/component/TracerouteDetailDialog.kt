/*
 * Renders a traceroute result as a dialog showing the forward path from the local node through
 * each relay hop to the target and, when return paths exist, a selectable path back.
 * TracerouteDetailDialog resolves names, contacts and unknown-repeater references from the contact
 * list and passes them as lambdas to PathSection. PathSection alternates participant rows with
 * link dividers that carry distance and SNR chips. A distance is only computed between consecutive
 * participants that both have a position, so a hop with no known position leaves its adjacent
 * links without a distance. The distance unit comes from injected preferences, and a copy button
 * puts a text rendering of the shown variant on the clipboard.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RouteHop
import chat.ramble.domain.model.TracerouteStatus
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.model.formatBetween
import chat.ramble.domain.model.returnPaths
import chat.ramble.domain.model.withReturnPath
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.relay.contactForHex
import chat.ramble.domain.relay.hasCopyableText
import chat.ramble.domain.relay.relayLabel
import chat.ramble.domain.relay.resolveLocalContact
import chat.ramble.domain.relay.tracerouteText
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import java.util.Locale

/**
 * Dialog showing a traceroute's forward path and, when known, its return path,
 * with the distance and SNR of each link.
 *
 * @param contacts contact list used to resolve names, positions and relays.
 * @param localContactId contact id of the local node, used to find its position.
 * @param restrictToContactIds optional allow-list of contact ids used when resolving relays.
 * @param onContactClick when set, rows of known contacts are tappable.
 * @param unknownRef repeater reference that is already being handled; it is not offered again.
 * @param onUnknownRef when set, rows of unknown repeaters are tappable and hand over their reference.
 */
@Composable
fun TracerouteDetailDialog(
    traceroute: ChatItem.Traceroute,
    contacts: List<Contact>,
    nodeShortName: String,
    nodeNetworkName: String,
    onDismiss: () -> Unit,
    protocol: NodeProtocol? = null,
    localContactId: String? = null,
    restrictToContactIds: Set<String>? = null,
    onContactClick: ((Contact) -> Unit)? = null,
    ownHex: String? = null,
    unknownRef: UnknownRepeaterRef? = null,
    onUnknownRef: ((UnknownRepeaterRef) -> Unit)? = null,
) {
    // Resolved through resolveLocalContact, which also takes nodeShortName and the allow-list, so
    // it can differ from the position of contactById(localContactId). It is recomputed only when
    // one of the four keys changes. It is used as the forward path's origin position and the
    // return path's target position, and it is null when no local contact or position is found.
    val ownPosition =
        remember(contacts, localContactId, nodeShortName, restrictToContactIds) {
            resolveLocalContact(
                contacts = contacts,
                localContactId = localContactId,
                nodeShortName = nodeShortName,
                restrictToContactIds = restrictToContactIds,
            )?.position
        }

    val pref: UnitPreferences = koinInject()
    // The preference flow is collected with lifecycle awareness, so collection pauses while the
    // lifecycle is below STARTED. The current value is read on each recomposition further down.
    val distanceUnitState = pref.distanceUnit.collectAsStateWithLifecycle()
    // Index into [returnPaths] of the return path that is shown.
    val returnPathIndex = remember { mutableIntStateOf(0) }
    val returnPaths = traceroute.returnPaths()
    // Every section below reads displayItem rather than traceroute. Changing returnPathIndex
    // therefore re-renders the header, both path sections and the copied text from the chosen
    // variant.
    val displayItem = traceroute.withReturnPath(returnPathIndex.intValue)
    // Return-path buttons are only offered for a received traceroute that has a target contact.
    // They also need more than one return path, which is checked where they are drawn.
    val canSelectReturnPath =
        displayItem.toContactId != null &&
            displayItem.status == TracerouteStatus.RECEIVED
    val isPathDiscovery = displayItem.isPathDiscovery

    // The fallback chain is a non-empty contact shortName, then the unknown-repeater label, then
    // "!" plus the part after the last colon. For example, an unmatched "x:1a2b" with no repeater
    // label becomes "!1a2b", and a null id gives "unknown".
    fun resolveName(contactId: String?): String {
        if (contactId == null) return "unknown"
        return contacts.firstOrNull { it.id == contactId }?.shortName?.takeIf { it.isNotEmpty() }
            ?: Contact.unknownRepeaterLabelOrNull(contactId)
            ?: "!${contactId.substringAfterLast(":")}"
    }

    // Linear search by exact id. A null id short-circuits to null.
    fun contactById(contactId: String?): Contact? =
        if (contactId != null) contacts.firstOrNull { it.id == contactId } else null

    // Hop hex ids are resolved with the same protocol and allow-list as hexLabel, so a row's label
    // and its tappable contact come from the same lookup.
    fun hexContact(hex: String): Contact? =
        contactForHex(hex, protocol, contacts, restrictToContactIds)

    fun hexLabel(hex: String): String =
        relayLabel(hex, protocol, contacts, restrictToContactIds)

    // Returns null whenever there is no onUnknownRef handler, which keeps rows non-tappable for
    // unknown repeaters. A contact id takes precedence over a hex id. A hex-only reference is
    // built only for MESHCORE when ownHex is known and the hex has at least two characters.
    fun unknownRefFor(hex: String?, contactId: String?): UnknownRepeaterRef? {
        if (onUnknownRef == null) return null
        val ref =
            (if (contactId != null) {
                UnknownRepeaterRef.fromTraceContactId(contactId)
            } else if (protocol == NodeProtocol.MESHCORE && ownHex != null && hex != null && hex.length >= 2) {
                // The hex is lowercased with Locale.ROOT so case differences do not produce
                // distinct references, whatever the device locale.
                UnknownRepeaterRef(ownHex, hex.lowercase(Locale.ROOT))
            } else {
                null
            }) ?: return null
        // Skip the reference that is already being handled.
        if (ref.id == unknownRef?.id) return null
        // A null traceTargetHex never counts as a match here, so only the id check can skip a
        // reference that has no target hex.
        if (ref.traceTargetHex != null && ref.traceTargetHex == unknownRef?.traceTargetHex) return null
        return ref
    }

    // Endpoints that are known contacts get no unknown reference, so their rows fall through to
    // onContactClick instead.
    fun endpointUnknownRef(contactId: String?): UnknownRepeaterRef? =
        if (contactById(contactId) != null) null else unknownRefFor(null, contactId)

    // The same rule applies to hops: a hex that resolves to a contact is never offered as an
    // unknown repeater.
    fun hexUnknownRef(hex: String): UnknownRepeaterRef? =
        if (hexContact(hex) != null) null else unknownRefFor(hex, null)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the title take the remaining width and pushes the copy button to
                // the end of the row.
                Text(
                    text = if (isPathDiscovery) "Found Path" else "Traceroute Details",
                    modifier = Modifier.weight(1f),
                )
                val hasCopyable = displayItem.hasCopyableText()
                if (hasCopyable) {
                    val clipboard = LocalClipboardManager.current
                    // The copied flag swaps the copy icon for a check mark.
                    val copied = remember { mutableStateOf(false) }
                    // Keyed on the flag, so the effect restarts each time the flag changes. When
                    // it becomes true, it waits 1500 ms and resets it. Pressing again while the
                    // flag is already true does not restart the timer.
                    LaunchedEffect(copied.value) {
                        if (copied.value) {
                            delay(1500)
                            copied.value = false
                        }
                    }
                    // Copies the text of displayItem, so the clipboard reflects the currently
                    // selected return path.
                    IconButton(onClick = {
                        clipboard.setText(
                            AnnotatedString(
                                tracerouteText(
                                    traceroute = displayItem,
                                    localLabel = nodeShortName,
                                    nodeProtocol = protocol,
                                    contacts = contacts,
                                    restrictToContactIds = restrictToContactIds,
                                    localContactId = localContactId,
                                ),
                            ),
                        )
                        copied.value = true
                    }) {
                        Icon(
                            imageVector = if (copied.value) Icons.Filled.Check else Icons.Filled.ContentCopy,
                            contentDescription = "Copy",
                        )
                    }
                }
            }
        },
        text = {
            BoxWithConstraints {
                // The content is capped at 65% of the height available to the dialog body.
                // Anything longer scrolls inside the Column instead of growing the dialog.
                val maxContentHeight = maxHeight * 0.65f
                Column(
                    modifier = Modifier
                        .heightIn(max = maxContentHeight)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Path discovery shows the forward hop count, for example "1 hop" or "3 hops".
                    // A SENT traceroute shows that it is waiting for data. Any other state yields
                    // an empty string, and the row is skipped.
                    val headerText =
                        if (isPathDiscovery) {
                            val pathLen = displayItem.routeHops.size
                            "$pathLen ${if (pathLen == 1) "hop" else "hops"}"
                        } else if (displayItem.status == TracerouteStatus.SENT) {
                            "Awaiting path data"
                        } else {
                            ""
                        }
                    if (headerText.isNotEmpty()) {
                        TracerouteDetailRow(
                            label = "Path",
                            value = headerText,
                        )
                    }
                    // A blank network name hides the row entirely.
                    if (nodeNetworkName.isNotBlank()) {
                        TracerouteDetailRow(
                            label = "Heard on",
                            value = nodeNetworkName,
                        )
                    }
                    if (canSelectReturnPath && returnPaths.size > 1) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Buttons are numbered from 1. The button of the path already shown is
                            // disabled, so pressing a button always changes the selection.
                            returnPaths.indices.forEach { index ->
                                TextButton(
                                    onClick = { returnPathIndex.intValue = index },
                                    enabled = index != returnPathIndex.intValue,
                                ) {
                                    Text("Return path ${index + 1}")
                                }
                            }
                        }
                    }
                    val distanceUnit = distanceUnitState.value
                    // The forward path runs from the local node to toContactId. The final link
                    // reuses the SNR of the last forward hop, and with no hops that value is null.
                    PathSection(
                        hops = displayItem.routeHops,
                        originLabel = nodeShortName,
                        originContact = contactById(localContactId),
                        targetLabel = resolveName(displayItem.toContactId),
                        targetContact = contactById(displayItem.toContactId),
                        targetSnrDb = displayItem.routeHops.lastOrNull()?.snrDb,
                        resolveLabel = { hex -> hexLabel(hex) },
                        resolveContact = { hex -> hexContact(hex) },
                        onContactClick = onContactClick,
                        distanceUnit = distanceUnit,
                        unknownRefForHex = { hex -> hexUnknownRef(hex) },
                        onUnknownRef = onUnknownRef,
                        targetUnknownRef = endpointUnknownRef(displayItem.toContactId),
                        originPosition = ownPosition,
                    )
                    // The return section appears only when at least one return path exists.
                    if (returnPaths.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "Return path",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        )
                        // Origin and target are swapped for the way back. Passing null as
                        // targetSnrDb makes the last link show only the arrow.
                        PathSection(
                            hops = displayItem.routeBackHops,
                            originLabel = resolveName(displayItem.toContactId),
                            originContact = contactById(displayItem.toContactId),
                            targetLabel = nodeShortName,
                            targetContact = contactById(localContactId),
                            targetSnrDb = null,
                            resolveLabel = { hex -> hexLabel(hex) },
                            resolveContact = { hex -> hexContact(hex) },
                            onContactClick = onContactClick,
                            distanceUnit = distanceUnit,
                            unknownRefForHex = { hex -> hexUnknownRef(hex) },
                            onUnknownRef = onUnknownRef,
                            originUnknownRef = endpointUnknownRef(displayItem.toContactId),
                            targetPosition = ownPosition,
                        )
                    }
                    // The time row is only shown when a duration was recorded.
                    displayItem.roundTripMs?.let { ms ->
                        TracerouteDetailRow(
                            label = "Time",
                            value = formatDuration(ms),
                        )
                    }
                }
            }
        },
    )
}

/**
 * Durations under one minute show seconds with one decimal, so 1234 ms gives "1.2s". Longer
 * durations use integer division, so 125000 ms gives "2m 5s". String.format uses the default
 * locale, which can change the decimal separator.
 */
fun formatDuration(ms: Long): String {
    val seconds = ms / 1000.0
    return when {
        seconds < 60 -> String.format("%.1fs", seconds)
        else -> "${ms / 1000 / 60}m ${(ms / 1000) % 60}s"
    }
}

@Composable
fun TracerouteDetailRow(label: String, value: String) {
    // The label column has a fixed 88dp width, so the values of consecutive rows line up.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "$label: ",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            modifier = Modifier.width(88.dp),
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Draws the origin row, then a divider and a row for each hop, then a final divider and the target
 * row. With n hops this gives n + 2 rows and n + 1 dividers. The origin and target positions
 * default to those of their contacts unless the caller passes positions explicitly.
 */
@Composable
private fun PathSection(
    hops: List<RouteHop>,
    originLabel: String,
    originContact: Contact?,
    targetLabel: String,
    targetContact: Contact?,
    targetSnrDb: Float?,
    resolveLabel: (String) -> String,
    resolveContact: (String) -> Contact?,
    onContactClick: ((Contact) -> Unit)?,
    distanceUnit: DistanceUnit,
    unknownRefForHex: (String) -> UnknownRepeaterRef? = { null },
    onUnknownRef: ((UnknownRepeaterRef) -> Unit)? = null,
    originUnknownRef: UnknownRepeaterRef? = null,
    targetUnknownRef: UnknownRepeaterRef? = null,
    originPosition: GeoPosition? = originContact?.position,
    targetPosition: GeoPosition? = targetContact?.position,
) {
    // Returns null when either end lacks a position. In that case the link shows no distance chip.
    fun distance(from: GeoPosition?, to: GeoPosition?): String? =
        if (from != null && to != null) distanceUnit.formatBetween(from, to) else null

    PathParticipantRow(
        label = originLabel,
        contact = originContact,
        onContactClick = onContactClick,
        unknownRef = originUnknownRef,
        onUnknownRef = onUnknownRef,
    )
    // Tracks the position of the participant drawn last, so each link measures from its own
    // predecessor.
    var previousPosition = originPosition
    for (hop in hops) {
        val contact = resolveContact(hop.hexId)
        PathLinkDivider(
            chips = {
                LinkChipContent(
                    snrDb = hop.snrDb,
                    distance = distance(previousPosition, contact?.position),
                )
            },
        )
        PathParticipantRow(
            label = resolveLabel(hop.hexId),
            contact = contact,
            onContactClick = onContactClick,
            unknownRef = unknownRefForHex(hop.hexId),
            onUnknownRef = onUnknownRef,
        )
        // Set even when the hop has no contact or position. The next link then shows no distance
        // rather than measuring from an earlier node.
        previousPosition = contact?.position
    }
    // The closing link into the target uses targetSnrDb, which the caller chooses per direction.
    PathLinkDivider(
        chips = {
            LinkChipContent(
                snrDb = targetSnrDb,
                distance = distance(previousPosition, targetPosition),
            )
        },
    )
    PathParticipantRow(
        label = targetLabel,
        contact = targetContact,
        onContactClick = onContactClick,
        unknownRef = targetUnknownRef,
        onUnknownRef = onUnknownRef,
    )
}

/**
 * Chips shown on a link: the distance, when both ends have a position, and the
 * SNR with its bars.
 */
@Composable
private fun LinkChipContent(snrDb: Float?, distance: String?) {
    // The distance chip appears only when a distance was computed. The SNR chip is always drawn,
    // showing just the arrow when no SNR is known.
    val color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (distance != null) {
            PathChip {
                Text(
                    text = distance,
                    style = MaterialTheme.typography.labelSmall,
                    color = color,
                )
            }
        }
        PathChip {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // format uses the default locale, so the decimal separator follows the device
                // settings.
                Text(
                    text = if (snrDb != null) "↓ %.1f dB".format(snrDb) else "↓",
                    style = MaterialTheme.typography.labelSmall,
                    color = color,
                )
                if (snrDb != null) {
                    // The signal bars are only drawn when an SNR value exists.
                    SnrBars(snrDb)
                }
            }
        }
    }
}

/**
 * Small rounded chip used to display distance/SNR over the link line. Uses a
 * subtle surfaceVariant fill with a 0.5dp border so it's legible even when the
 * rule passes close behind.
 */
@Composable
fun PathChip(
    content: @Composable () -> Unit,
) {
    // RoundedCornerShape(50) sets the corners as 50 percent of the size, which gives pill-shaped
    // ends at any chip height.
    Box(
        modifier = Modifier
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = RoundedCornerShape(50),
            )
            .border(
                width = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(50),
            )
            .padding(horizontal = 6.dp, vertical = 1.dp),
    ) {
        content()
    }
}

/**
 * 1dp rule between participant rows, inset 42dp from the start, with the
 * optional link [chips] floating over its end.
 */
@Composable
fun PathLinkDivider(chips: @Composable (() -> Unit)?) {
    // The divider box is only 1dp tall. zIndex 1 draws the overflowing chips above the
    // neighbouring participant rows instead of beneath them.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .zIndex(1f),
        contentAlignment = Alignment.CenterEnd,
    ) {
        HorizontalDivider(
            modifier = Modifier.padding(start = 42.dp),
        )
        if (chips != null) {
            // wrapContentSize(unbounded = true) lets the chips measure taller than the 1dp box, so
            // they sit centred on the line and overflow above and below it. The end padding keeps
            // them 28dp from the edge.
            Box(
                modifier = Modifier
                    .padding(end = 28.dp)
                    .wrapContentSize(unbounded = true),
            ) {
                chips()
            }
        }
    }
}

@Composable
private fun PathParticipantRow(
    label: String,
    contact: Contact?,
    onContactClick: ((Contact) -> Unit)?,
    unknownRef: UnknownRepeaterRef? = null,
    onUnknownRef: ((UnknownRepeaterRef) -> Unit)? = null,
) {
    // The vertical padding spaces the rows so the chips overflowing from the adjacent dividers
    // have room.
    Box(
        modifier = Modifier.padding(vertical = 6.dp),
    ) {
        ContactSummaryRow(
            contact,
            label,
            null,
            onClick =
                when {
                    // An unknown-repeater handler takes precedence over a contact click. When
                    // neither applies, onClick is null and the row is not clickable.
                    unknownRef != null && onUnknownRef != null ->
                        ({ onUnknownRef(unknownRef) })
                    contact != null && onContactClick != null ->
                        ({ onContactClick(contact) })
                    else -> null
                },
        )
    }
}
