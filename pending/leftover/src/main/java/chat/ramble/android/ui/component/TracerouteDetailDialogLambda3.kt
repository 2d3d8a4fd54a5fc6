/*
 * Renders a traceroute's details in an alert dialog, with a layout that depends on whether the
 * trace is a found path, a received outbound trace or an inbound one. Local helper functions
 * capture the contact list, protocol, restriction set and network id. They feed the summary rows
 * and each PathSection, so all name and repeater lookups use the same inputs. A saved return-path
 * index drives both the chip row and which return paths are drawn on the map. A remembered flag
 * reopens the same map paths in a full-screen dialog, and TracerouteDetailRow lays out each label
 * and value.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RouteHop
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.model.inboundHopsLabel
import chat.ramble.domain.model.withReturnPath
import kotlin.ranges.coerceAtMost

/**
 * Traceroute details: summary rows, the path map and the path sections for each direction.
 */
@Composable
fun TracerouteDetailDialog(
    traceroute: ChatItem.Traceroute,
    contacts: List<Contact>,
    nodeProtocol: NodeProtocol,
    localContactId: String,
    nodeShortName: String,
    localPosition: GeoPosition?,
    onDismiss: () -> Unit,
    distanceUnit: DistanceUnit,
    nodeNetworkName: String = "",
    onContactTapped: (Contact) -> Unit = {},
    onUnknownRepeaterTapped: (UnknownRepeaterRef) -> Unit = {},
    restrictToContactIds: Set<String>? = null,
    networkId: String = "",
    hostUnknownRepeater: UnknownRepeaterRef? = null,
) {
    // The trace type picks one of three layouts. FOUND_PATH and OUTBOUND_RECEIVED get outbound
    // views, and any other type falls to the inbound layout, which is titled "Inbound Details" and
    // shows only the inbound path.
    val isOutboundReceived = traceroute.type == TracerouteType.OUTBOUND_RECEIVED
    val isFoundPath = traceroute.type == TracerouteType.FOUND_PATH
    val returnPaths = traceroute.returnPaths()
    // rememberSaveable keeps the selected return path across configuration changes. Readers clamp
    // it with coerceAtMost(returnPaths.size - 1), so an index of 5 with three return paths is
    // treated as 2.
    var returnIndex by rememberSaveable { mutableIntStateOf(0) }
    // Only received outbound traces are rewritten, with the selected return path, through
    // withOutboundReceivedPaths before display, and other types are shown as stored. Every row and
    // path section below reads from shown, while returnPaths, the inbound hop label and the map's
    // extra paths read from the unmodified traceroute.
    val selectedReturn = if (isOutboundReceived && returnPaths.isNotEmpty()) traceroute.withReturnPath(returnIndex.coerceAtMost(returnPaths.size - 1)) else traceroute
    val shown = if (isOutboundReceived) selectedReturn.withOutboundReceivedPaths() else traceroute
    // Shadows the distanceUnit parameter. The parameter only seeds rememberAppDistanceUnit, and
    // everything below, including each PathSection, uses the value it returns.
    val distanceUnit by rememberAppDistanceUnit(distanceUnit)

    // Resolves endpoint names against the full contact list, without restrictToContactIds, unlike
    // the per-hop lookups.
    fun resolveName(contactId: String): String = resolveDisplayName(contacts, contactId)

    // Yields null when no contact has this id, and that null is handed straight to PathSection as
    // the endpoint contact.
    fun contactById(contactId: String): Contact? = contacts.find { it.id == contactId }

    // Resolves an unknown-repeater reference for an endpoint id using the network id and host
    // reference. The result fills sourceUnknownRepeater or targetUnknownRepeater, depending on the
    // direction of the section.
    fun endpointUnknown(contactId: String): UnknownRepeaterRef? =
        resolveUnknownRepeater(contacts, networkId, hostUnknownRepeater, contactId)

    // Per-hop lookups handed to PathSection.
    fun hopName(hop: RouteHop): String = resolveHopName(hop, contacts, nodeProtocol, restrictToContactIds)

    fun hopContact(hop: RouteHop): Contact? = resolveHopContact(hop, contacts, nodeProtocol, restrictToContactIds)

    fun hopUnknownRepeater(hop: RouteHop): UnknownRepeaterRef? =
        resolveHopUnknownRepeater(hop, contacts, nodeProtocol, restrictToContactIds, networkId, hostUnknownRepeater)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = if (isFoundPath || isOutboundReceived) "Details" else "Inbound Details",
                    style = MaterialTheme.typography.titleSmall,
                )

                // The same fromContactId field fills this row in every layout; only the label
                // changes between "To" and "From".
                TracerouteDetailRow(
                    label = if (isFoundPath) "To" else "From",
                    value = resolveName(shown.fromContactId),
                )
                if (shown.isOverheard) {
                    TracerouteDetailRow(label = "Kind", value = "Overheard — relayed by us")
                }
                // The network row is left out when nodeNetworkName is empty, which is its default.
                if (nodeNetworkName.isNotEmpty()) {
                    TracerouteDetailRow(label = "Network", value = nodeNetworkName)
                }
                TracerouteDetailRow(label = if (isFoundPath) "Found" else "Received", value = detailTimestampLabel(shown.timestampMs))
                // Found paths and received outbound traces both count outbound hops as the size of
                // routeHops. Received outbound traces add an inbound count from inboundHopsLabel,
                // which is given the original traceroute rather than shown.
                if (isFoundPath) {
                    TracerouteDetailRow(label = "Outbound hops", value = "${shown.routeHops.size}")
                } else if (isOutboundReceived) {
                    TracerouteDetailRow(label = "Outbound hops", value = "${shown.routeHops.size}")
                    TracerouteDetailRow(label = "Inbound hops", value = inboundHopsLabel(traceroute))
                } else {
                    TracerouteDetailRow(label = "Route hops", value = "${shown.routeHops.size}")
                    val hopStart = shown.hopStart
                    val hopLimit = shown.hopLimit
                    // Computed hops appears only when both header values are present and is their
                    // difference: hopStart 3 and hopLimit 1 give "2".
                    if (hopStart != null && hopLimit != null) {
                        TracerouteDetailRow(
                            label = "Computed hops",
                            value = "${hopStart - hopLimit}",
                        )
                    }
                }
                // Round-trip time, when one was measured.
                shown.roundTripMs?.let { ms ->
                    TracerouteDetailRow(
                        label = "Round-trip time",
                        value = formatDuration(ms),
                    )
                }

                // Map of the shown path plus every return path that is not selected. Tapping the
                // map opens it fullscreen.
                val selfRepeaterColor = SANKEY_OUTBOUND_COLOR.toArgb()
                // Colours are converted to ARGB ints because buildTraceroutePaths takes them in
                // that form.
                val completeOutboundColor = Color(0xFF8C33E6).toArgb()
                val routeBackHeardColor = Color.Gray.copy(alpha = 0.6f).toArgb()
                // The block reruns only when one of these keys changes. returnIndex is a key, so
                // tapping a chip rebuilds the map paths. With three return paths and returnIndex
                // 1, indices 0 and 2 remain. Each becomes a traceroute through withReturnPath and
                // is drawn in routeBackHeardColor.
                val mapTraceroutes = remember(
                    shown, contacts, nodeProtocol, localContactId, nodeShortName, selfRepeaterColor, restrictToContactIds, returnIndex,
                ) {
                    buildTraceroutePaths(
                        shown,
                        contacts,
                        nodeProtocol,
                        localContactId,
                        nodeShortName,
                        selfRepeaterColor,
                        completeOutboundColor,
                        completeOutboundColor,
                        restrictToContactIds,
                        (returnPaths.indices)
                            .filter { it != returnIndex.coerceAtMost(returnPaths.size - 1) }
                            .map { other -> traceroute.withReturnPath(other) },
                        routeBackHeardColor,
                    )
                }
                // Uses plain remember, not rememberSaveable, so the expanded flag returns to false
                // when the activity is recreated.
                var isMapExpanded by remember { mutableStateOf(false) }
                // The whole map section, heading included, is skipped when buildTraceroutePaths
                // returns an empty list.
                if (mapTraceroutes.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Map",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The fixed 220dp height bounds the map inside the verticalScroll column,
                    // which measures children with unbounded height; fillMaxSize on the map would
                    // otherwise have no finite height to fill.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp),
                    ) {
                        TraceroutePathMap(
                            traceroutes = mapTraceroutes,
                            modifier = Modifier.fillMaxSize(),
                            interactive = true,
                        )
                        // Transparent layer on top of the map that catches the expand tap.
                        Box(Modifier.matchParentSize().clickable { isMapExpanded = true })
                        // The icon has no click handler of its own and only marks the corner; the
                        // tap reaches the overlay box drawn beneath it.
                        Icon(
                            imageVector = Icons.Filled.OpenInFull,
                            contentDescription = "Expand map",
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.55f))
                                .padding(6.dp)
                                .size(14.dp),
                            tint = Color.White,
                        )
                    }
                }
                if (isMapExpanded) {
                    // usePlatformDefaultWidth = false lifts the platform's default dialog width so
                    // the map can span the screen. Both map instances share mapTraceroutes, so the
                    // expanded view shows exactly the inline paths.
                    Dialog(
                        onDismissRequest = { isMapExpanded = false },
                        properties = DialogProperties(usePlatformDefaultWidth = false),
                    ) {
                        Box(modifier = Modifier.fillMaxSize()) {
                            TraceroutePathMap(
                                traceroutes = mapTraceroutes,
                                modifier = Modifier.fillMaxSize(),
                                interactive = true,
                            )
                            // Both this button and a dismiss request set the flag back to false,
                            // which drops the Dialog on the next composition.
                            IconButton(
                                onClick = { isMapExpanded = false },
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(8.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.55f))
                                    .padding(8.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.Default.OpenInFull,
                                    contentDescription = "Collapse map",
                                    tint = Color.White,
                                    modifier = Modifier.size(20.dp),
                                )
                            }
                        }
                    }
                }

                // Only the inbound type gets a single inbound section. The remote contact is the
                // source, with its resolved name and contact. The local node is the end, with no
                // contact, rxSnr as the signal value and localPosition as the end position.
                val inboundHeading = !isOutboundReceived && !isFoundPath
                if (inboundHeading) {
                    Spacer(Modifier.height(8.dp))
                    Text("Inbound Path", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(4.dp))
                    PathSection(
                        shown.routeHops,
                        resolveName(shown.fromContactId),
                        contactById(shown.fromContactId),
                        nodeShortName,
                        null,
                        shown.rxSnr,
                        ::hopName,
                        ::hopContact,
                        onContactTapped,
                        distanceUnit,
                        ::hopUnknownRepeater,
                        onUnknownRepeaterTapped,
                        sourceUnknownRepeater = endpointUnknown(shown.fromContactId),
                        endPosition = localPosition,
                    )
                } else {
                    // The outbound section mirrors the inbound one. The local node starts the
                    // path, with localPosition as its position, and the resolved toContactId is
                    // the target, with targetSnr.
                    Spacer(Modifier.height(8.dp))
                    Text("Outbound Path", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(4.dp))
                    PathSection(
                        shown.routeHops,
                        nodeShortName,
                        null,
                        resolveName(shown.toContactId),
                        contactById(shown.toContactId),
                        shown.targetSnr,
                        ::hopName,
                        ::hopContact,
                        onContactTapped,
                        distanceUnit,
                        ::hopUnknownRepeater,
                        onUnknownRepeaterTapped,
                        targetUnknownRepeater = endpointUnknown(shown.toContactId),
                        startPosition = localPosition,
                    )

                    // Received outbound traces also show the return leg, with one chip per return
                    // path when there is more than one.
                    if (!isFoundPath) {
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Inbound Path",
                                style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.weight(1f),
                            )
                            // Chips appear only when there is more than one return path. Each chip
                            // shows its hop count, and its semantics spell this out for screen
                            // readers: index 0 with one hop reads "Return path 1, 1 hop", and with
                            // three hops "Return path 1, 3 hops".
                            if (returnPaths.size > 1) {
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    returnPaths.forEachIndexed { i, ret ->
                                        val hopCount = ret.hops.size
                                        // Comparing against the clamped index means that, with two
                                        // or more paths, exactly one chip is highlighted even if
                                        // the saved index exceeds the list.
                                        val selected = i == returnIndex.coerceAtMost(returnPaths.size - 1)
                                        FilterChip(
                                            selected = selected,
                                            onClick = {
                                                returnIndex = i
                                            },
                                            label = { Text("$hopCount") },
                                            modifier = Modifier.semantics {
                                                contentDescription =
                                                    "Return path ${i + 1}, $hopCount hop${if (hopCount == 1) "" else "s"}"
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        // The return leg reads routeBackHops from shown and reuses the inbound
                        // arrangement: fromContactId is the source, the local node is the end, and
                        // rxSnr and localPosition complete it.
                        PathSection(
                            shown.routeBackHops,
                            resolveName(shown.fromContactId),
                            contactById(shown.fromContactId),
                            nodeShortName,
                            null,
                            shown.rxSnr,
                            ::hopName,
                            ::hopContact,
                            onContactTapped,
                            distanceUnit,
                            ::hopUnknownRepeater,
                            onUnknownRepeaterTapped,
                            sourceUnknownRepeater = endpointUnknown(shown.fromContactId),
                            endPosition = localPosition,
                        )
                    }
                }
            }
        },
    )
}

/**
 * The fixed 120dp label column keeps values lined up across every summary row. Each label gets a
 * trailing colon, medium weight and the onSurfaceVariant colour, while the value takes the rest of
 * the row.
 */
@Composable
private fun TracerouteDetailRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "$label:",
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(120.dp),
        )
        Text(text = value, style = MaterialTheme.typography.bodySmall)
    }
}
