/*
 * The full-screen routes dialog of a contact. PathFlowExpandedDialog owns the state that
 * PathFlowExpandedDialogContent reads and writes: the subject being viewed (the root contact or a
 * neighbour walked to, each with its own ContactDetailViewModel), the trail back, the trace or
 * outbound route being built, the fade between subjects, and the link whose history is open. The
 * small pieces the content draws (the view toggle, the hop chips, the retry policy control) follow.
 */
package chat.ramble.android.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.component.PathLinkHistorySheet
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowLink
import chat.ramble.domain.relay.PathFlowMap
import chat.ramble.domain.relay.PathFlowTraceRoute
import chat.ramble.domain.relay.TraceHopChoice
import chat.ramble.domain.relay.TraceLeg
import chat.ramble.viewmodel.ContactDetailViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.getKoin
import org.koin.core.parameter.parametersOf

/**
 * Hosts the full-screen routes dialog and keeps all of its state, handing the mutable holders
 * themselves to PathFlowExpandedDialogContent so the content both reads and writes them. The
 * subject starts as the root contact served by vm; setting pendingId walks to a neighbour: the
 * current label and id are pushed onto the trail, the old flow is kept as departing, and subjectId
 * changes, which swaps in that neighbour's view model. Once the new flow is non-empty the two
 * charts cross-fade and pendingId clears, while walkBack pops the trail with no fade. A non-null
 * route puts the content in trace mode, and a non-null historyLink opens the link history sheet
 * over the dialog.
 */
@Composable
internal fun PathFlowExpandedDialog(
    rootContactId: String,
    vm: ContactDetailViewModel,
    rootLabel: String,
    onDismiss: () -> Unit,
    onNavigateToContactDetail: (String) -> Unit,
    traceOnOpen: Boolean,
    onNavigateToUnknownRepeater: (UnknownRepeaterRef) -> Unit,
) {
    // Used to get a ContactDetailViewModel for each neighbour walked to, with the neighbour's id
    // as its parameter.
    val koin = getKoin()
    // Null while the root contact is the subject.
    val subjectId = remember { mutableStateOf<String?>(null) }
    // The neighbour being walked to. It stays non-null from the moment it is set until that
    // neighbour's flow has arrived, which dims the chart and tells the subjectVm effect to run the
    // fade.
    val pendingId = remember { mutableStateOf<String?>(null) }
    // Labels shown by the back button, and the subject ids they go back to.
    val trail = remember { mutableStateOf<List<String>>(emptyList()) }
    // Kept the same length as trail: both get one entry per walk and lose one per walkBack. A null
    // entry stands for the root contact.
    val trailIds = remember { mutableStateOf<List<String?>>(emptyList()) }
    // Recomputed only when subjectId changes. A null id gives back the root vm; any other id asks
    // Koin for a view model made with that id.
    val subjectVm = remember(subjectId.value) {
        subjectId.value?.let { id -> koin.get<ContactDetailViewModel> { parametersOf(id) } } ?: vm
    }
    DisposableEffect(subjectVm) {
        // Runs when subjectVm changes or the dialog leaves composition, so each neighbour's view
        // model is cleared once it stops being the subject. The root vm passed in is never cleared
        // here.
        onDispose { if (subjectVm !== vm) subjectVm.onCleared() }
    }
    val flow = subjectVm.expandedPathFlow.collectAsStateWithLifecycle()
    val pathMapOrNull = subjectVm.expandedPathMap.collectAsStateWithLifecycle()
    val subjectContact = subjectVm.contact.collectAsStateWithLifecycle()
    val subjectSelf = subjectVm.selfContact.collectAsStateWithLifecycle()
    val isMeshCore by subjectVm.isMeshCore.collectAsStateWithLifecycle()
    // Falls back to rootLabel whenever the subject's contact is null.
    val subjectLabel = subjectContact.value?.avatarLabel ?: rootLabel

    // Null means the chart is not in trace mode. A route with outboundOnly set also turns on edit
    // mode, as the content call below shows.
    val route = remember { mutableStateOf<PathFlowTraceRoute?>(null) }
    // The flow and label of the subject being left. The old chart is drawn from these under the
    // new one during the fade, and it is null at all other times.
    val departing = remember { mutableStateOf<Pair<PathFlow, String>?>(null) }
    val showMap = remember { mutableStateOf(false) }
    // Non-null while a link's history is open. It drives both the sheet at the bottom and
    // showLinkNote.
    val historyLink = remember { mutableStateOf<PathFlowLink?>(null) }
    val hopChoices = remember { mutableStateOf<List<TraceHopChoice>>(emptyList()) }
    // Names chosen for picked hop prefixes, keyed by hex. TraceChip fills this in, and it is never
    // cleared when the route or the subject changes.
    val pickNames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Starts at 1 so the first subject shows with no fade. Its value is only lowered by the walk
    // effect below.
    val arriveAlpha = remember { Animatable(1f) }
    val departAlpha = remember { Animatable(0f) }
    // The chart dims while a neighbour is loading.
    val chartAlpha = animateFloatAsState(if (pendingId.value != null) 0.5f else 1f, label = "chartAlpha")
    // False while the subject has no map, for example before one has been built or when no
    // position is known.
    val mapAvailable = pathMapOrNull.value != null
    // Read only while the map is shown, which the toggle allows only while a map exists.
    val pathMap = remember { derivedStateOf { pathMapOrNull.value ?: PathFlowMap(emptyList(), emptyList(), emptyList()) } }
    // When a new subject has no map, this switches back to the chart so the empty fallback is
    // never drawn.
    LaunchedEffect(mapAvailable) { if (!mapAvailable) showMap.value = false }

    // Opening in trace mode starts from the best route once the flow has arrived.
    LaunchedEffect(traceOnOpen) {
        // Uses the root vm rather than subjectVm, because at open the subject is always the root.
        // It suspends until the first non-empty flow arrives and then starts from the best route.
        if (traceOnOpen) route.value = vm.bestSankeyTrace(vm.expandedPathFlow.first { !it.isEmpty() })
    }
    LaunchedEffect(route.value) {
        // A null route leaves hopChoices as they were. A new route always recomputes them from the
        // current subject's view model.
        route.value?.let { hopChoices.value = subjectVm.traceHopChoices(it) }
    }
    // Walking to a neighbour: remember where we came from, fade the old chart out under the new.
    LaunchedEffect(pendingId.value) {
        // The effect also restarts when pendingId goes back to null after the fade; this early
        // return makes that run do nothing.
        val next = pendingId.value ?: return@LaunchedEffect
        trail.value = trail.value + subjectLabel
        trailIds.value = trailIds.value + subjectId.value
        // Must be captured before subjectId changes, because flow and subjectLabel still belong to
        // the old subject here.
        departing.value = flow.value to subjectLabel
        route.value = null
        subjectId.value = next
    }
    // Restarts for every new subjectVm, including a walk back. Without a pending walk it returns
    // at once, so going back does not fade.
    LaunchedEffect(subjectVm) {
        if (pendingId.value == null) return@LaunchedEffect
        // Suspends until the new subject has a non-empty flow. If the subject changes again first,
        // this run is cancelled and the next one takes over.
        subjectVm.expandedPathFlow.first { !it.isEmpty() }
        pendingId.value = null
        // Both alphas are snapped before either animates, so the new chart starts invisible under
        // a fully visible old one.
        arriveAlpha.snapTo(0f)
        departAlpha.snapTo(1f)
        // The depart fade runs in a child coroutine so that both fades play at the same time.
        launch { departAlpha.animateTo(0f) }
        arriveAlpha.animateTo(1f)
        // Reached only after the arrive fade finishes, so the old chart is dropped once the new
        // one is fully shown.
        departing.value = null
    }

    // Does nothing when the trail is empty, that is, while the root is the subject. Otherwise it
    // restores the last id, which may be null for the root, and shortens both lists together.
    val walkBack = {
        val ids = trailIds.value
        if (ids.isNotEmpty()) {
            subjectId.value = ids.last()
            trailIds.value = ids.dropLast(1)
            trail.value = trail.value.dropLast(1)
            route.value = null
        }
    }
    // Read once, so that traceMode, editMode and problem all come from the same route.
    val currentRoute = route.value
    // Turning off the platform default width lets the Surface fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            PathFlowExpandedDialogContent(
                traceMode = currentRoute != null,
                editMode = currentRoute?.outboundOnly == true,
                isMeshCore = isMeshCore,
                showLinkNote = historyLink.value != null,
                reduceMotion = false,
                trail = trail,
                onDismiss = onDismiss,
                pendingId = pendingId,
                subjectId = subjectId,
                rootContactId = rootContactId,
                onNavigateToUnknownRepeater = onNavigateToUnknownRepeater,
                flow = flow,
                subjectLabel = subjectLabel,
                subjectVm = subjectVm,
                problem = currentRoute?.problem(),
                mapAvailable = mapAvailable,
                route = route,
                departing = departing,
                subjectContact = subjectContact,
                showMap = showMap,
                pathMap = pathMap,
                chartAlpha = chartAlpha,
                arriveAlpha = arriveAlpha,
                departAlpha = departAlpha,
                subjectSelf = subjectSelf,
                historyLink = historyLink,
                hopChoices = hopChoices,
                pickNames = pickNames,
                leaveTraceMode = { route.value = null },
                walkBack = walkBack,
                close = onDismiss,
            )
        }
    }
    // Drawn outside the Dialog and only while a link is chosen. Dismissing the sheet clears
    // historyLink, which removes it.
    historyLink.value?.let { link ->
        val nodeLabel = { id: String -> flow.value.nodes.firstOrNull { it.id == id }?.label?.ifEmpty { null } ?: id }
        PathLinkHistorySheet(
            vm = subjectVm,
            link = link,
            protocol = subjectContact.value?.protocol,
            fromLabel = nodeLabel(link.fromId),
            toLabel = nodeLabel(link.toId),
            onDismiss = { historyLink.value = null },
        )
    }
}

/** Switches the routes view between the chart and the map; the map needs positions. */
@Composable
internal fun RoutesViewToggle(showMap: Boolean, mapAvailable: Boolean, onChange: (Boolean) -> Unit) {
    // Stays enabled while the map is showing even if it has become unavailable, so the user can
    // always get back to the chart. The icon shows the view the button switches to.
    IconButton(onClick = { onChange(!showMap) }, enabled = mapAvailable || showMap) {
        Icon(
            if (showMap) Icons.Default.AccountTree else Icons.Default.Map,
            contentDescription = if (showMap) "Show chart" else "Show map",
        )
    }
}

/**
 * The hops of a route in the order a trace visits them: outbound hops, the turnaround contact
 * (for repeater contacts), then the return hops.
 */
internal fun traceChain(flow: PathFlow, route: PathFlowTraceRoute, subjectLabel: String): List<TraceStop> = buildList {
    // Each leg numbers its own hops from 0, and TraceChip passes these numbers to canRemove and
    // remove.
    route.out.forEachIndexed { i, id -> add(TraceStop(id, isTarget = false, leg = TraceLeg.OUT, index = i)) }
    if (route.isRepeaterContact) {
        // The turnaround has leg null and index -1, so it can never be removed. For example, out
        // [a, b], back [c] with turnaround t gives a(OUT,0), b(OUT,1), t(target), c(BACK,0).
        route.turnaroundId(flow)?.let { add(TraceStop(it, isTarget = true, leg = null, index = -1)) }
    }
    route.back.forEachIndexed { i, id -> add(TraceStop(id, isTarget = false, leg = TraceLeg.BACK, index = i)) }
}

/**
 * One hop of the route being built. A hop whose prefix matches several nodes offers them to
 * pick; a removable hop can be dropped.
 */
@Composable
internal fun TraceChip(
    stop: TraceStop,
    route: PathFlowTraceRoute,
    flow: PathFlow,
    choice: TraceHopChoice?,
    subjectLabel: String,
    pickNames: Map<String, String>,
    resolveName: (String) -> String?,
    onPickName: (String, String) -> Unit,
    onRouteChange: (PathFlowTraceRoute) -> Unit,
) {
    val node = flow.nodes.firstOrNull { it.id == stop.nodeId }
    // A hop's key comes from the user's own pick for this node first, then the resolved hex, then
    // the known prefix, and last the node's hopKey.
    val hex = route.picks[stop.nodeId] ?: choice?.resolvedHex ?: choice?.knownHex ?: node?.hopKey
    val label = when {
        stop.isTarget -> subjectLabel
        // A name picked in this dialog wins over a resolved name; after that come the node's
        // non-empty label and finally the hex itself.
        hex != null -> pickNames[hex] ?: resolveName(hex) ?: node?.label?.ifEmpty { null } ?: hex
        else -> node?.label ?: stop.nodeId
    }
    val leg = stop.leg
    // The turnaround stop has no leg, so it is never removable.
    val removable = leg != null && route.canRemove(leg, stop.index)
    val ambiguous = choice != null && choice.options.size > 1
    val expanded = remember { mutableStateOf(false) }
    Box {
        // A tap opens the menu only when there is something to offer, either options to pick from
        // or a remove action.
        AssistChip(
            onClick = { if (ambiguous || removable) expanded.value = true },
            label = { Text(label, style = MaterialTheme.typography.labelSmall) },
            shape = RoundedCornerShape(50),
        )
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            if (ambiguous) {
                // ambiguous is true only when choice is non-null, which is why the assertion holds
                // here.
                choice!!.options.forEach { option ->
                    val optionHex = option.hexUserId.take(choice.knownHex.length).lowercase()
                    DropdownMenuItem(
                        text = { Text(option.shortLabel) },
                        onClick = {
                            expanded.value = false
                            onPickName(optionHex, option.shortLabel)
                            onRouteChange(route.withPick(stop.nodeId, optionHex))
                        },
                    )
                }
            }
            // removable is true only when leg is non-null, which is why leg!! holds here.
            if (removable) {
                DropdownMenuItem(
                    text = { Text("Remove hop") },
                    onClick = {
                        expanded.value = false
                        onRouteChange(route.remove(leg!!, stop.index))
                    },
                )
            }
        }
    }
}

/** MeshCore DM retry policy of the contact whose outbound route is edited. */
@Composable
internal fun DmRetryPolicyControl(vm: ContactDetailViewModel, modifier: Modifier = Modifier) {
    // The stored key is observed, so the label updates once setDmRetryPolicy has been written.
    val key by vm.dmRetryPolicyKey.collectAsStateWithLifecycle()
    // A key that matches no listed policy is shown raw in the button label.
    val current = vm.dmRetryPolicies.firstOrNull { it.storageValue == key }
    val expanded = remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        TextButton(onClick = { expanded.value = true }) { Text("Retries: ${current?.title ?: key}") }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            vm.dmRetryPolicies.forEach { policy ->
                DropdownMenuItem(
                    text = { Text(policy.title + " — " + policy.detail) },
                    onClick = {
                        expanded.value = false
                        vm.setDmRetryPolicy(policy.storageValue)
                    },
                )
            }
            // The airtime note is shown inside the menu, below the policy items.
            Text(
                vm.dmRetryAirtimeNote,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
    }
}
