/*
 * Builds a detail screen for a repeater known only by a hex prefix. The screen gets an
 * UnknownRepeaterViewModel from Koin, keyed on network and prefix, and collects its summary and
 * network label into a LazyColumn. The column holds a header, an optional Paths block, and then
 * sections built from the summary once it has loaded. The Paths block injects a second view model
 * for the trace contact and keeps its own tab, dialog and auto-open state. Each section builder is
 * a LazyListScope extension that adds keyed items and returns early when it has nothing to show.
 * Navigation leaves through callbacks: a resolved hop opens contact detail, and an unresolved one
 * opens this screen for another prefix.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.component.ContactSummaryRow
import chat.ramble.android.ui.component.PathSankey
import chat.ramble.android.ui.component.TracerouteDetailDialog
import chat.ramble.android.ui.util.rememberNowMs
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.HopCount
import chat.ramble.domain.relay.UnknownRepeaterSummary
import chat.ramble.viewmodel.ContactDetailViewModel
import chat.ramble.viewmodel.UnknownRepeaterViewModel
import chat.ramble.util.relativeTime
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * Detail for a repeater known only by its hop prefix. Renders the [UnknownRepeaterSummary] for it:
 * how many paths pass through it, who it relays for, its neighbours, aliases and contacts that
 * may match it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnknownRepeaterScreen(
    networkId: String,
    prefix: String,
    onBack: () -> Unit,
    onNavigateToContactDetail: (String) -> Unit,
    onNavigateToUnknownRepeater: (UnknownRepeaterRef) -> Unit,
    autoOpenTracerouteId: String? = null,
) {
    // The view model is built from networkId and prefix, so the pair selects which repeater's
    // summary and label are collected below.
    val viewModel: UnknownRepeaterViewModel = koinInject { parametersOf(networkId, prefix) }
    // DisposableEffect keyed on the instance calls release when the screen leaves composition, or
    // when Koin hands back a different view model.
    DisposableEffect(viewModel) { onDispose { viewModel.onCleared() } }
    val ref = viewModel.ref
    val summary by viewModel.summary.collectAsStateWithLifecycle()
    val networkLabel by viewModel.networkLabel.collectAsStateWithLifecycle()
    // The current time is passed to the sightings section so first-seen and last-seen values
    // render relative to it.
    val nowMs = rememberNowMs()
    // Contact used to trace this repeater; null when it cannot be traced.
    val traceContact = remember(ref) { ref.traceContact() }

    // Opens the contact a hop resolves to, or else the hop's own repeater view.
    fun openHex(hex: String, loaded: UnknownRepeaterSummary): () -> Unit {
        // A hop with no entry in hopResolutions, or an entry without a bestContact, falls through
        // to the repeater branch.
        val resolved = loaded.hopResolutions[hex]?.bestContact
        return if (resolved != null) {
            { onNavigateToContactDetail(resolved.id) }
        } else {
            {
                // The hex is lowercased here, so the new ref uses lowercase whatever case the hop
                // was stored in; alias rows further down pass their hex unchanged.
                onNavigateToUnknownRepeater(
                    UnknownRepeaterRef(ref.networkId, hex.lowercase()),
                )
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Repeater") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The header item depends only on ref and the label, so it appears even while the
            // summary is still loading.
            item(key = "header") { HeaderSection(ref, networkLabel) }
            // The Paths block depends only on traceContact, not on the summary, so a traceable
            // repeater shows its routes before the summary arrives.
            if (traceContact != null) {
                item(key = "paths") {
                    UnknownRepeaterPaths(
                        traceContact,
                        ref,
                        autoOpenTracerouteId,
                        onNavigateToContactDetail,
                        onNavigateToUnknownRepeater,
                    )
                }
            }
            // When the summary is null, this adds a single loading item and returns from the
            // builder, so no summary section is added. The next recomposition with a non-null
            // summary rebuilds the whole list.
            val loaded = summary ?: run {
                item(key = "loading") { SectionFooter("Looking up this repeater…") }
                return@LazyColumn
            }
            // Without a trace contact, explain why the repeater cannot be traced.
            if (traceContact == null) {
                // If untraceableReason is null as well, the list has no Paths section at all.
                loaded.untraceableReason?.let { reason ->
                    item(key = "paths-header") { SectionHeader("Paths") }
                    item(key = "paths-reason") { SectionFooter(reason) }
                }
            }
            sightingsSection(loaded, nowMs)
            // The lambda returns a click handler for each hex. openHex always returns one, even
            // though the section's parameter type allows null.
            neighboursSection(loaded) { hex -> openHex(hex, loaded) }
            aliasesSection(loaded, ref, onNavigateToUnknownRepeater)
            possibleMatchesSection(loaded, ref, onNavigateToContactDetail)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UnknownRepeaterPaths(
    target: Contact,
    ref: UnknownRepeaterRef,
    autoOpenTracerouteId: String?,
    onNavigateToContactDetail: (String) -> Unit,
    onNavigateToUnknownRepeater: (UnknownRepeaterRef) -> Unit,
) {
    // A second view model keyed on the trace contact's id supplies routes, traceroutes and
    // connection state. It is released in the same way as the screen's own view model.
    val viewModel: ContactDetailViewModel = koinInject { parametersOf(target.id) }
    DisposableEffect(viewModel) { onDispose { viewModel.onCleared() } }
    val pathFlow by viewModel.combinedPathFlow.collectAsStateWithLifecycle()
    val traces by viewModel.recentTraceroutes.collectAsStateWithLifecycle()
    val isConnected by viewModel.isConnected.collectAsStateWithLifecycle()
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    val nodeShortName by viewModel.nodeShortName.collectAsStateWithLifecycle()
    val nodeNetworkName by viewModel.nodeNetworkName.collectAsStateWithLifecycle()
    val selfContact by viewModel.selfContact.collectAsStateWithLifecycle()

    // Null means the user has not picked a tab. Because it is saveable, a chosen tab survives
    // configuration changes.
    var tabChoice by rememberSaveable { mutableStateOf<Int?>(null) }
    // Without a choice, show traceroutes when there are no routes but there are traces.
    val tab = tabChoice ?: if (pathFlow.isEmpty() && traces.isNotEmpty()) 1 else 0
    // showRoutes and traceOnOpen use plain remember, so an open routes dialog is not restored
    // after recreation, unlike the tab choice.
    var showRoutes by remember { mutableStateOf(false) }
    var traceOnOpen by remember { mutableStateOf(false) }

    // After the routes dialog closes, switch to traceroutes if a trace was started for this target.
    LaunchedEffect(showRoutes) {
        // The effect also runs on first composition, when showRoutes is false, so a hint left
        // pending for this target is consumed on entry too. Clearing the hint stops it from
        // switching tabs again later.
        if (!showRoutes && PathTabHint.tracesFor == target.id) {
            PathTabHint.tracesFor = null
            tabChoice = 1
        }
    }

    var selectedTraceId by rememberSaveable { mutableStateOf<String?>(null) }
    // The trace is looked up in the current list on every recomposition. If it drops out of
    // traces, the detail dialog disappears even though the id is still set.
    val selectedTrace = selectedTraceId?.let { id -> traces.firstOrNull { it.id == id } }

    // Keying on ref.id and the requested id resets the flag for a new request. Saving it stops a
    // configuration change from reopening a dialog the user already closed.
    var autoOpenConsumed by rememberSaveable(ref.id, autoOpenTracerouteId) { mutableStateOf(false) }
    // Re-running on every traces change lets a requested trace that arrives late still open. An id
    // that never appears opens nothing.
    LaunchedEffect(autoOpenTracerouteId, traces) {
        if (autoOpenConsumed) return@LaunchedEffect
        val id = autoOpenTracerouteId ?: return@LaunchedEffect
        if (traces.any { it.id == id }) {
            selectedTraceId = id
            autoOpenConsumed = true
        }
    }

    Column {
        SectionHeader("Paths")
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // Tab index 0 is Routes and 1 is Traceroutes, matching the values computed for tab
                // above.
                SegmentedButton(
                    selected = tab == 0,
                    onClick = { tabChoice = 0 },
                    shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                ) { Text("Routes") }
                SegmentedButton(
                    selected = tab == 1,
                    onClick = { tabChoice = 1 },
                    shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                ) { Text("Traceroutes") }
            }
            Spacer(modifier = Modifier.height(12.dp))
            if (tab == 0) {
                if (pathFlow.isEmpty()) {
                    Text(
                        "None observed yet",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // The Box overlays the expand icon on the diagram's top-end corner. The icon
                    // has no click handler of its own.
                    Box {
                        // Tapping the diagram opens the routes dialog without starting a trace.
                        PathSankey(
                            pathFlow,
                            target.avatarLabel,
                            "You",
                            {
                                traceOnOpen = false
                                showRoutes = true
                            },
                            Modifier,
                            target,
                            selfContact,
                        )
                        Icon(
                            Icons.Filled.OpenInFull,
                            contentDescription = "Expand routes",
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f))
                                .padding(6.dp)
                                .size(12.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else if (traces.isEmpty()) {
                Text(
                    "No traceroutes yet",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                for (trace in traces) {
                    // Tapping a row only sets selectedTraceId, and the detail dialog further down
                    // opens from that.
                    TracerouteListRow(trace, contacts, true, { selectedTraceId = trace.id })
                }
            }
            // The trace button depends on routes existing, not on the selected tab, so it also
            // shows under Traceroutes when routes are known.
            if (!pathFlow.isEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                // Unlike tapping the diagram, this passes traceOnOpen = true into the routes
                // dialog. The button is disabled while no node is connected.
                OutlinedButton(
                    onClick = {
                        traceOnOpen = true
                        showRoutes = true
                    },
                    enabled = isConnected,
                ) { Text("Trace route") }
                if (!isConnected) {
                    SectionFooter("Connect a node on this network to trace.")
                }
            }
        }
    }

    if (showRoutes) {
        // The dialog receives the same ContactDetailViewModel. Its dismiss callback sets
        // showRoutes to false, which triggers the tab-switch effect above.
        PathFlowExpandedDialog(
            target.id,
            viewModel,
            target.avatarLabel,
            { showRoutes = false },
            onNavigateToContactDetail,
            traceOnOpen,
            onNavigateToUnknownRepeater = onNavigateToUnknownRepeater,
        )
    }

    if (selectedTrace != null) {
        // Both click handlers clear selectedTraceId before navigating, so the dialog is gone when
        // the user comes back. The protocol is fixed to MESHCORE.
        TracerouteDetailDialog(
            selectedTrace,
            contacts,
            nodeShortName,
            nodeNetworkName,
            { selectedTraceId = null },
            NodeProtocol.MESHCORE,
            onContactClick = { c ->
                selectedTraceId = null
                onNavigateToContactDetail(c.id)
            },
            ownHex = ref.networkId,
            unknownRef = UnknownRepeaterRef.fromTraceContactId(target.id),
            onUnknownRef = { other ->
                selectedTraceId = null
                onNavigateToUnknownRepeater(other)
            },
        )
    }
}

@Composable
private fun HeaderSection(ref: UnknownRepeaterRef, networkLabel: String) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {}
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    ref.label,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    "Unknown repeater · No advert heard from it",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (networkLabel.isNotEmpty()) {
            LabeledRow("Network", networkLabel, modifier = Modifier.padding(top = 12.dp))
        }
    }
}

/**
 * All sighting rows sit in one item. "Seen in" is always shown, so a zero count reads "0 paths",
 * while the other rows are shown only when their value is present or above zero.
 */
private fun LazyListScope.sightingsSection(summary: UnknownRepeaterSummary, nowMs: Long) {
    item(key = "sightings") {
        Column {
            SectionHeader("Sightings")
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                LabeledRow(
                    "Seen in",
                    "${summary.sightingCount} ${if (summary.sightingCount == 1) "path" else "paths"}",
                )
                if (summary.senderCount > 0) {
                    LabeledRow(
                        "Relayed for",
                        "${summary.senderCount} ${if (summary.senderCount == 1) "sender" else "senders"}",
                    )
                }
                summary.firstSeenMs?.let { LabeledRow("First seen", relativeTime(it, nowMs)) }
                summary.lastSeenMs?.let { LabeledRow("Last seen", relativeTime(it, nowMs)) }
                if (summary.widthsSeen.isNotEmpty()) {
                    // The widths are joined with commas, so [1, 2] renders as "1, 2 bytes".
                    LabeledRow("Prefix widths", "${summary.widthsSeen.joinToString(", ")} bytes")
                }
                if (summary.directCount > 0) {
                    LabeledRow(
                        "Heard directly",
                        "${summary.directCount} ${if (summary.directCount == 1) "time" else "times"}",
                    )
                }
            }
            SectionFooter("Built from the paths your node stored in the last 30 days.")
        }
    }
}

private fun LazyListScope.neighboursSection(
    summary: UnknownRepeaterSummary,
    openHex: (String) -> (() -> Unit)?,
) {
    // The early return skips the header too, so a repeater with no neighbours shows no empty
    // section.
    if (summary.upstream.isEmpty() && summary.downstream.isEmpty()) return
    item(key = "neighbours-header") { SectionHeader("Next to it") }
    // The up: and down: key prefixes keep keys unique when the same hex appears both upstream and
    // downstream, since LazyColumn rejects duplicate keys.
    items(summary.upstream, key = { "up:${it.hex}" }) { count ->
        NeighbourRow(count, "Hands packets to it", summary, openHex(count.hex))
    }
    items(summary.downstream, key = { "down:${it.hex}" }) { count ->
        NeighbourRow(count, "Takes packets from it", summary, openHex(count.hex))
    }
}

@Composable
private fun NeighbourRow(
    count: HopCount,
    relationship: String,
    summary: UnknownRepeaterSummary,
    onClick: (() -> Unit)?,
) {
    // An unresolved hop gets a "?" trailing label. ambiguityDetail comes from the resolution's
    // best candidate even when bestContact is null.
    val resolution = summary.hopResolutions[count.hex]
    val resolved = resolution?.bestContact
    ContactSummaryRow(
        contact = resolved,
        primary = "[${count.hex.uppercase()}]",
        secondary = "$relationship · ${count.count}×",
        modifier = Modifier.padding(horizontal = 16.dp),
        onClick = onClick,
        trailingLabel = if (resolved == null) "?" else null,
        ambiguityDetail = resolution?.best?.title,
    )
}

private fun LazyListScope.aliasesSection(
    summary: UnknownRepeaterSummary,
    ref: UnknownRepeaterRef,
    onNavigateToUnknownRepeater: (UnknownRepeaterRef) -> Unit,
) {
    // Without wider or narrower forms the section, including its footer, is left out entirely.
    if (summary.widerForms.isEmpty() && summary.narrowerForms.isEmpty()) return
    item(key = "aliases-header") { SectionHeader("The same ids, written longer") }
    items(summary.widerForms, key = { "wider:${it.hex}" }) { count ->
        AliasRow(
            "${count.hex}",
            "${count.count} ${if (count.count == 1) "sighting" else "sightings"}",
            onClick = {
                onNavigateToUnknownRepeater(UnknownRepeaterRef(ref.networkId, count.hex))
            },
        )
    }
    // For example, count 5 with tiedCount 2 reads "5 bare, 2 tied to this repeater", and tiedCount
    // 0 takes the "none tied" wording.
    items(summary.narrowerForms, key = { "narrower:${it.hex}" }) { form ->
        AliasRow(
            form.hex,
            if (form.tiedCount > 0) {
                "${form.count} bare, ${form.tiedCount} tied to this repeater"
            } else {
                "${form.count} bare, none tied to this repeater"
            },
            onClick = {
                onNavigateToUnknownRepeater(UnknownRepeaterRef(ref.networkId, form.hex))
            },
        )
    }
    item(key = "aliases-footer") {
        SectionFooter(
            if (ref.prefix.length < 4) {
                "A 1-byte prefix can stand for any of these repeaters. Open one to trace it."
            } else {
                "A shorter prefix counts here only where nearby hops in earlier paths tie it to this repeater."
            },
        )
    }
}

@Composable
private fun AliasRow(
    prefix: String,
    detail: String,
    onClick: () -> Unit,
) {
    // Alias rows never carry a contact, so they always show the "?" label and the prefix
    // uppercased in brackets.
    ContactSummaryRow(
        contact = null,
        primary = "[${prefix.uppercase()}]",
        secondary = detail,
        modifier = Modifier.padding(horizontal = 16.dp),
        onClick = onClick,
        trailingLabel = "?",
    )
}

private fun LazyListScope.possibleMatchesSection(
    summary: UnknownRepeaterSummary,
    ref: UnknownRepeaterRef,
    onNavigateToContactDetail: (String) -> Unit,
) {
    if (summary.possibleMatches.isEmpty()) return
    item(key = "matches-header") { SectionHeader("May match") }
    // Keys use the contact id, and the secondary line is the first eight characters of hexUserId,
    // uppercased.
    items(summary.possibleMatches, key = { "match:${it.id}" }) { match ->
        ContactSummaryRow(
            contact = match,
            primary = match.displayName,
            secondary = match.hexUserId.take(8).uppercase(),
            modifier = Modifier.padding(horizontal = 16.dp),
            onClick = { onNavigateToContactDetail(match.id) },
        )
    }
    item(key = "matches-footer") {
        // traceTargetHex is used when it is non-null. Otherwise the footer names the ref's own
        // prefix.
        val prefix = (ref.traceTargetHex ?: ref.prefix).uppercase()
        SectionFooter(
            "A trace to $prefix can be answered by any of these. MeshCore names a repeater by the " +
                "first bytes of its key.",
        )
    }
}

@Composable
internal fun SectionHeader(title: String) {
    Column {
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
        Text(
            title,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun SectionFooter(body: String) {
    Text(
        body,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun LabeledRow(label: String, value: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
