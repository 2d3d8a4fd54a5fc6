/*
 * Draws the body of a full-screen dialog that shows the routes to a contact, either as a zoomable
 * Sankey chart or as a map, and lets the user walk between neighbours and build, send or save a
 * trace or outbound route. The caller owns all state. This composable reads the flags and states,
 * and writes to the MutableStates only from click and gesture handlers, leaving the caller to act
 * on changes such as a new pendingId. Whether route is null picks the layout. With no route it
 * shows the saved-path overlay and the action buttons; with a route it shows the trace overlay and
 * the hop-chain builder underneath. During a subject change the previous chart (departing) is
 * drawn beneath the current one, and the two fade through departAlpha and arriveAlpha.
 */
package chat.ramble.android.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.ramble.android.R
import chat.ramble.android.ui.component.PathFlowMapPane
import chat.ramble.android.ui.component.PathSankeyCanvas
import chat.ramble.android.ui.component.PathSankeyLegend
import chat.ramble.android.ui.component.PathTraceOverlay
import chat.ramble.android.ui.component.SANKEY_INBOUND_COLOR
import chat.ramble.android.ui.component.SANKEY_OUTBOUND_COLOR
import chat.ramble.android.ui.component.SavedPathOverlay
import chat.ramble.android.ui.component.linkAt
import chat.ramble.android.ui.component.pathSankeyHeight
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowLink
import chat.ramble.domain.relay.PathFlowMap
import chat.ramble.domain.relay.PathFlowTraceRoute
import chat.ramble.domain.relay.TraceHopChoice
import chat.ramble.domain.relay.TraceLeg
import chat.ramble.viewmodel.ContactDetailViewModel

/**
 * The three exit callbacks are not interchangeable: leaveTraceMode ends route building, walkBack
 * steps one entry back along trail, and close leaves the whole flow. Both editMode and traceMode
 * can be true at once; the title and the header action check editMode first.
 */
@Composable
internal fun PathFlowExpandedDialogContent(
    traceMode: Boolean,
    editMode: Boolean,
    isMeshCore: Boolean,
    showLinkNote: Boolean,
    reduceMotion: Boolean,
    trail: MutableState<List<String>>,
    onDismiss: () -> Unit,
    pendingId: MutableState<String?>,
    subjectId: MutableState<String?>,
    rootContactId: String,
    onNavigateToUnknownRepeater: (UnknownRepeaterRef) -> Unit,
    flow: State<PathFlow>,
    subjectLabel: String,
    subjectVm: ContactDetailViewModel,
    problem: String?,
    mapAvailable: Boolean,
    route: MutableState<PathFlowTraceRoute?>,
    departing: MutableState<Pair<PathFlow, String>?>,
    subjectContact: State<Contact?>,
    showMap: MutableState<Boolean>,
    pathMap: State<PathFlowMap>,
    chartAlpha: State<Float>,
    arriveAlpha: Animatable<Float, AnimationVector1D>,
    departAlpha: Animatable<Float, AnimationVector1D>,
    subjectSelf: State<Contact?>,
    historyLink: MutableState<PathFlowLink?>,
    hopChoices: MutableState<List<TraceHopChoice>>,
    pickNames: MutableState<Map<String, String>>,
    leaveTraceMode: () -> Unit,
    walkBack: () -> Unit,
    close: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().navigationBarsPadding()) {
        // A longName that is blank after trimming becomes null, so "  " yields no subtitle line
        // instead of an empty one.
        val stub = subjectContact.value
        val longName = stub?.longName?.trim()?.takeIf { it.isNotEmpty() }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back checks trace mode first, then the trail. With traceMode false and trail ["A",
            // "B"], it calls walkBack. With an empty trail, it closes.
            IconButton(onClick = { if (traceMode) leaveTraceMode() else if (trail.value.isNotEmpty()) walkBack() else close() }) {
                // The description names the subject walkBack returns to, the last one in trail; with
                // an empty trail the button closes.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = trail.value.lastOrNull()?.let { stringResource(R.string.flow_back_previous, it) } ?: "Back",
                )
            }
            // Away from the subject, Close leaves the whole flow at once.
            if (trail.value.isNotEmpty() && !traceMode) {
                TextButton(onClick = { close() }) { Text(stringResource(R.string.action_close)) }
            }
            // The weight lets the title column take the remaining width, so the trailing actions
            // stay at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (editMode) "Outbound Path"
                    else if (traceMode) "Trace" else "Routes",
                    style = MaterialTheme.typography.titleMedium,
                )
                if (longName != null) {
                    Text(
                        text = longName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            when {
                // Editing an outbound route: Save stores it and leaves edit mode.
                editMode -> {
                    // If no route has been built, Save stores nothing but still leaves edit mode.
                    TextButton(
                        onClick = {
                            val built = route.value
                            if (built != null) {
                                subjectVm.saveOutboundRoute(built)
                            }
                            leaveTraceMode()
                        },
                    ) { Text(stringResource(R.string.action_save)) }
                }
                traceMode -> {
                    // The dialog closes only when sendSankeyTrace returns true. On false it stays
                    // open with the route intact. The button is disabled while problem holds a
                    // message.
                    TextButton(
                        onClick = {
                            val built = route.value
                            if (built != null && subjectVm.sendSankeyTrace(built)) {
                                // The hint is set for the current subjectId before close, so it is
                                // recorded even though the dialog is going away.
                                PathTabHint.tracesFor = subjectId.value ?: rootContactId
                                close()
                            }
                        },
                        enabled = problem == null,
                    ) { Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.flow_send_trace)) }
                }
                else -> RoutesViewToggle(showMap.value, mapAvailable) { showMap.value = it }
            }
            Spacer(Modifier.width(8.dp))
        }

        // The map only replaces the chart outside trace mode. The empty message is shown only
        // outside both edit and trace mode, so an empty flow still gets a chart while a route is
        // being built.
        if (showMap.value && !traceMode) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                PathFlowMapPane(pathMap.value)
            }
        } else if (flow.value.isEmpty() && !editMode && !traceMode) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("No routes recorded yet", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // Zoom and pan are remembered inside this branch, so switching to the map or the empty
            // message drops them, and the chart comes back at scale 1.
            val scale = remember { mutableFloatStateOf(1f) }
            val offset = remember { mutableStateOf(Offset.Zero) }
            val pathChartHeight = pathSankeyHeight(flow.value)
            val density = LocalDensity.current
            // The chart height is needed in pixels because the pan clamp compares it with gesture
            // offsets, which are in pixels.
            val chartHeightPx = with(density) { pathChartHeight.toPx() }
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds()
                    .pointerInput(flow.value.columnCount, chartHeightPx) {
                        // Pinch to zoom, drag to pan the chart.
                        detectTransformGestures { _, pan, zoom, _ ->
                            val newScale = (scale.floatValue * zoom).coerceAtLeast(1f)
                            // Scaling about the centre grows the chart by (scale − 1) × height,
                            // half above and half below. For 600 px at scale 1.5, that gives ±150
                            // px of vertical pan. Scale is floored at 1, so maxShift is never
                            // negative. Horizontal pan is not clamped.
                            val maxShift = chartHeightPx * (newScale - 1f) / 2f
                            scale.floatValue = newScale
                            offset.value = Offset(
                                offset.value.x + pan.x,
                                (offset.value.y + pan.y).coerceIn(-maxShift, maxShift),
                            )
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The departing chart is composed first, so it sits under the current one inside
                // the Box. It ignores zoom and pan and only fades with departAlpha.
                departing.value?.let { (outgoingFlow, outgoingLabel) ->
                    PathSankeyCanvas(
                        outgoingFlow, outgoingLabel, "You",
                        Modifier.fillMaxWidth().height(pathSankeyHeight(outgoingFlow)).graphicsLayer { alpha = departAlpha.value },
                    )
                }
                // The current chart's opacity is the product of the two fades. For example,
                // chartAlpha 0.5 and arriveAlpha 0.4 draw it at 0.2.
                PathSankeyCanvas(
                    flow.value, subjectLabel, "You",
                    Modifier.fillMaxWidth().height(pathChartHeight)
                        .graphicsLayer {
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                            alpha = chartAlpha.value * arriveAlpha.value
                        }
                        .pointerInput(traceMode, flow.value) {
                            // A long press outside trace mode stores whatever link lies under the
                            // finger in historyLink, which can be null. Taps do nothing in trace
                            // mode, and taps that miss every link do nothing.
                            detectTapGestures(
                                onLongPress = { position ->
                                    if (!traceMode) historyLink.value = flow.value.linkAt(position, size)
                                },
                                onTap = { position ->
                                    if (traceMode) return@detectTapGestures
                                    val link = flow.value.linkAt(position, size) ?: return@detectTapGestures
                                    val unknown = link.unknownRepeater
                                    if (unknown != null) {
                                        // The dialog is dismissed before navigating to the unknown
                                        // repeater.
                                        onDismiss()
                                        onNavigateToUnknownRepeater(unknown)
                                    } else if (link.neighborId == rootContactId) {
                                        // A link back to the root contact clears subjectId,
                                        // returning to the root instead of pushing it as a new
                                        // pending subject.
                                        subjectId.value = null
                                    } else if (link.neighborId.isNotEmpty()) {
                                        // Any other neighbour becomes pendingId, which shows the
                                        // spinner below. A link with an empty neighbourId is
                                        // ignored.
                                        pendingId.value = link.neighborId
                                    }
                                },
                            )
                        },
                    subjectContact.value,
                    subjectSelf.value,
                )

                // The saved-path overlay uses the same scale and offset as the chart so the two
                // stay aligned. It takes only chartAlpha, not arriveAlpha. It is hidden while a
                // route is being built.
                if (route.value == null) {
                    SavedPathOverlay(
                        flow.value,
                        Modifier.fillMaxWidth().height(pathChartHeight).graphicsLayer {
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                            alpha = chartAlpha.value
                        },
                        scale.floatValue,
                    )
                }
                // The trace overlay writes every edit straight back into route. It sets no alpha,
                // so it stays fully opaque during chart fades.
                route.value?.let { built ->
                    PathTraceOverlay(
                        flow.value,
                        built,
                        { route.value = it },
                        { subjectVm.unobservedTraceLinks(it, flow.value) },
                        scale.floatValue,
                        Modifier.fillMaxWidth().height(pathChartHeight).graphicsLayer {
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        },
                    )
                }
                if (pendingId.value != null) {
                    // The spinner stays for as long as pendingId is non-null.
                    CircularProgressIndicator()
                }
            }
        }

        // The action row exists only while no route is built. canTrace and isCompanion require a
        // visible, non-empty chart and MeshCore, and they differ by role, so at most one of them
        // holds. The Meshtastic trace only needs the map to be hidden.
        if (route.value == null) {
            val hasChart = !flow.value.isEmpty() && !showMap.value
            val canTrace = hasChart && isMeshCore && subjectContact.value?.role == ContactRole.REPEATER
            val isCompanion = hasChart && isMeshCore && subjectContact.value?.role == ContactRole.COMPANION
            val meshtasticTrace = !showMap.value && subjectContact.value?.protocol == NodeProtocol.MESHTASTIC
            val canEditOutbound = hasChart && (isMeshCore || subjectContact.value?.protocol == NodeProtocol.APRS)
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (canTrace || isCompanion || meshtasticTrace || canEditOutbound) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // A companion gets the same trace button, disabled, with the reason beside
                        // it. The Meshtastic branch is used only when neither MeshCore case
                        // applies.
                        if (canTrace || isCompanion) {
                            OutlinedButton(
                                onClick = { route.value = subjectVm.bestSankeyTrace(flow.value) },
                                enabled = !isCompanion,
                            ) { Text(stringResource(R.string.flow_path_trace)) }
                            if (isCompanion) {
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "Companions are not traceable",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        } else if (meshtasticTrace) {
                            // The Meshtastic trace builds no route here; it records a hint for the
                            // current subject and closes the dialog.
                            OutlinedButton(
                                onClick = {
                                    PathTabHint.meshtasticTraceFor = subjectId.value ?: rootContactId
                                    close()
                                },
                            ) { Text(stringResource(R.string.flow_path_trace)) }
                        }
                        // The weighted spacer pushes the edit button to the right edge whether or
                        // not a trace button precedes it.
                        Spacer(Modifier.weight(1f))
                        if (canEditOutbound) {
                            // Outbound editing is offered for MeshCore or APRS contacts with a
                            // chart. It starts from outboundEditRoute and is disabled when the
                            // subject is an unknown repeater.
                            Button(
                                onClick = { route.value = subjectVm.outboundEditRoute(flow.value) },
                                enabled = !subjectVm.isUnknownRepeater,
                            ) { Text(stringResource(R.string.flow_edit_title)) }
                        }
                    }
                    // The gap is only added when the button row was drawn, so the legend sits
                    // directly under the chart otherwise.
                    Spacer(Modifier.height(6.dp))
                }
                PathSankeyLegend()
            }
        }

        // With reduceMotion on, the note only fades and does not animate its height.
        AnimatedVisibility(
            visible = showLinkNote,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enter = if (!reduceMotion) fadeIn() + expandVertically(expandFrom = Alignment.Bottom) else fadeIn(),
            exit = if (!reduceMotion) fadeOut() + shrinkVertically(shrinkTowards = Alignment.Bottom) else fadeOut(),
        ) {
            Text(stringResource(R.string.flow_link_note), style = MaterialTheme.typography.labelSmall)
        }

        // Route builder: the hop chain with marker numbers, then the hint and reset controls.
        route.value?.let { built ->
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Long chains scroll horizontally instead of wrapping.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An arrow goes between consecutive stops but never before the first.
                    traceChain(flow.value, built, subjectLabel).forEachIndexed { index, stop ->
                        if (index > 0) {
                            Text(
                                "\u2192",
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Only stops with a leg can carry a marker number. The marker is matched
                        // on both leg and index, so the same index on the out and back legs stays
                        // distinct.
                        val leg = stop.leg
                        val number = if (leg != null) {
                            built.markers().firstOrNull { it.leg == leg && it.index == stop.index }?.number
                        } else null
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The hop choice is the first one whose nodeId matches the stop. A
                            // picked name replaces any earlier name for the same hex in pickNames.
                            // Edits from the chip replace route.
                            TraceChip(
                                stop,
                                built,
                                flow.value,
                                hopChoices.value.firstOrNull { it.nodeId == stop.nodeId },
                                subjectLabel,
                                pickNames.value,
                                { hex -> subjectVm.resolveHopName(hex) },
                                { hex, name -> pickNames.value = pickNames.value + (hex to name) },
                                { route.value = it },
                            )
                            // Unnumbered stops show a single space so every column keeps the same
                            // height. The number is coloured by leg: outbound for OUT, inbound for
                            // anything else.
                            Text(
                                number?.toString() ?: " ",
                                color = if (stop.leg == TraceLeg.OUT) SANKEY_OUTBOUND_COLOR else SANKEY_INBOUND_COLOR,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                // The retry policy control appears only while editing an outbound-only route on
                // MeshCore.
                if (built.outboundOnly && isMeshCore) {
                    DmRetryPolicyControl(subjectVm, Modifier.align(Alignment.End))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A non-null problem always wins. An outbound route not yet confirmed by the
                    // flow gets the hollow warning. Otherwise the instructions differ only in
                    // whether there is one line or several to long-press.
                    val hint = problem
                        ?: if (built.outboundOnly && !built.outConfirmed(flow.value)) {
                            "Hollow: nothing has proved this way out yet. A trace or a delivered message will."
                        } else if (built.outboundOnly) {
                            "Drag a marker to another bar. Long-press the line to add one, a marker to remove it."
                        } else {
                            "Drag a marker to another bar. Long-press a line to add one, a marker to remove it."
                        }
                    Text(
                        text = hint,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Clear resets the saved outbound path and leaves edit mode. It appears only
                    // for outbound-only routes.
                    if (built.outboundOnly) {
                        TextButton(
                            onClick = {
                                subjectVm.resetOutboundPath()
                                leaveTraceMode()
                            },
                        ) { Text(stringResource(R.string.action_clear)) }
                    }
                    // Reset rebuilds the route from the current flow, using the same builder that
                    // created it: outboundEditRoute for an outbound-only route, bestSankeyTrace
                    // otherwise.
                    TextButton(
                        onClick = {
                            route.value = if (built.outboundOnly) subjectVm.outboundEditRoute(flow.value)
                            else subjectVm.bestSankeyTrace(flow.value)
                        },
                    ) { Text(stringResource(R.string.action_reset)) }
                }
            }
        }
    }
}
