/*
 * Renders a contact's detail screen as a single lazy list, picking which sections to show from the
 * contact's category and protocol and from the data lists passed in. The caller owns every
 * MutableState flag and selection, so the dialogs and sheets those flags drive live outside this
 * list, and the sections here only read and toggle them. A null contact short-circuits to a
 * centered placeholder. Every list item has a fixed or data-derived key, so Compose keeps each
 * section's item state as other sections appear or disappear.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactCategory
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.DeviceMetricsSample
import chat.ramble.domain.model.EnvSeries
import chat.ramble.domain.model.HopDistributionBucket
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketDayCount
import chat.ramble.domain.model.PacketSummary
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.RelayCountBubble
import chat.ramble.protocol.aprs.DigipeaterRole
import chat.ramble.viewmodel.ContactDetailViewModel
import chat.ramble.viewmodel.ContactLinksViewModel
import chat.ramble.viewmodel.ContactListViewModel

/**
 * Every parameter comes from the caller, and this function keeps no state of its own, so it
 * redraws from whatever values it is given.
 */
@Composable
internal fun ContactDetailContent(
    padding: PaddingValues,
    contact: Contact?,
    mcInfraPrefix: String,
    digipeaterRole: DigipeaterRole?,
    nodeShortName: String?,
    onNavigateToDm: (String) -> Unit,
    contactId: String,
    contactListVm: ContactListViewModel,
    isConnected: Boolean,
    clipboardManager: ClipboardManager,
    linkedContacts: List<Contact>,
    linkedExpanded: MutableState<Boolean>,
    onNavigateToContactDetail: (String) -> Unit,
    linksVm: ContactLinksViewModel,
    nowMs: Long,
    presences: List<ContactNetworkPresence>,
    networkLabels: Map<String, String>,
    deviceMetrics: List<DeviceMetricsSample>,
    environmentSeries: List<EnvSeries>,
    recentTraceroutes: List<ChatItem.Traceroute>,
    pathFlow: PathFlow,
    hopDistribution: List<HopDistributionBucket>,
    selfContact: Contact?,
    contacts: List<Contact>,
    startMeshtasticTraceroute: (Int) -> Unit,
    relayCounts: List<RelayCountBubble>,
    recentPackets: List<PacketSummary>,
    packetHistory: List<PacketDayCount>,
    vm: ContactDetailViewModel,
    onNavigateToMessageDetail: (String) -> Unit,
    onNavigateToActivity: (String) -> Unit,
    onPingInChat: (String) -> Unit,
    contactState: Contact?,
    showLowEntropyInfo: MutableState<Boolean>,
    showLinkPicker: MutableState<Boolean>,
    pendingRemovePresence: MutableState<ContactNetworkPresence?>,
    positionSatellite: MutableState<Boolean>,
    showPositionHistory: MutableState<Boolean>,
    pendingTraceroute: MutableState<ChatItem.Traceroute?>,
    pathTabChoice: MutableState<Int?>,
    pathFlowStartsTracing: MutableState<Boolean>,
    showPathFlowSheet: MutableState<Boolean>,
    selectedTraceroute: MutableState<ChatItem.Traceroute?>,
    showTracerouteHopPicker: MutableState<Boolean>,
    isBlocked: MutableState<Boolean>,
    showPurgeDialog: MutableState<Boolean>,
    showRemoveConfirm: MutableState<Boolean>,
    showPinDialog: MutableState<Boolean>,
    pathTestCandidate: MutableState<String?>,
    showRepeaterPicker: MutableState<Boolean>,
) {
    // Returning early here lets the Kotlin compiler treat contact as non-null everywhere below, so
    // the sections never receive null.
    if (contact == null) {
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Contact not found",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            )
        }
        return
    }
    // A key that is present but empty counts as no key, so hasPublicKey is true only when the key
    // is non-null and has at least one character.
    val hasPublicKey = contact.publicKey?.isNotEmpty() == true
    // These three flags each test for a single category, so at most one of them is true for any
    // contact.
    val isInfra = contact.category == ContactCategory.INFRASTRUCTURE
    val isChat = contact.category == ContactCategory.CHAT
    val isOther = contact.category == ContactCategory.OTHER

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // ── Header ────────────────────────────────────────────────────────
        item(key = "header") {
            DetailHeader(
                isChat, contact, onNavigateToDm, contactId, hasPublicKey,
                mcInfraPrefix, isOther, digipeaterRole, nodeShortName,
                onToggleFavorite = { contactListVm.setFavorite(contactId, !contact.isFavorite) },
                // A contact that can be written to is pinged from its DM chat; any other from here.
                onPing = { if (isChat || (isOther && contact.isMessagable)) onPingInChat(contactId) else contactListVm.sendPing(contactId) },
            )
        }

        // ── Action buttons ────────────────────────────────────────────────
        if (!hasPublicKey && contact.protocol == NodeProtocol.MESHTASTIC &&
            (isChat || isOther)
        ) {
            // This row appears only for Meshtastic contacts in the chat or other category that
            // have no public key. Infrastructure contacts, MeshCore contacts and keyed contacts
            // never get it.
            item(key = "actions") {
                DetailActions(contactListVm, contactId, isConnected)
            }
        }

        // ── Info card ─────────────────────────────────────────────────────
        item(key = "info") {
            // The info card is always added, even when most of the contact's fields are empty.
            DetailInfo(
                contact, mcInfraPrefix, hasPublicKey, linkedExpanded, onNavigateToContactDetail, linksVm,
                clipboardManager, showLowEntropyInfo, linkedContacts, showLinkPicker, nowMs
            )
        }

        // ── Known on networks ─────────────────────────────────────────────
        if (presences.isNotEmpty()) {
            item(key = "networks-header") {
                NetworksHeader()
            }
            // LazyColumn requires unique keys, so every presence must have a distinct networkId. A
            // repeated id would make the list fail when it is laid out.
            items(presences.size, key = { presences[it].networkId }) { i ->
                NetworkPresenceItem(presences, i, networkLabels, nowMs, pendingRemovePresence)
            }
        }

        // ── Position ──────────────────────────────────────────────────────
        if (contact.position != null) {
            item(key = "position") {
                DetailPosition(contact, nowMs, positionSatellite, showPositionHistory)
            }
        }

        // ── Telemetry history chart ───────────────────────────────────────
        val utilPoints = deviceMetrics.mapNotNull { m -> m.channelUtilization?.let { it to m.timestampMs } }
        // Each pair puts the value first and the timestamp second, and samples missing a field are
        // dropped. For example, three samples where only one lacks a battery level give three
        // utilization points but two battery points, so the two series can differ in length.
        val battPoints = deviceMetrics.mapNotNull { m -> m.batteryLevel?.let { it.toFloat() to m.timestampMs } }
        // Non-infrastructure contacts never show this chart, even when they have metrics samples.
        if (isInfra && (utilPoints.isNotEmpty() || battPoints.isNotEmpty())) {
            item(key = "telemetryHistory") {
                TelemetryHistory(battPoints, utilPoints)
            }
        }

        // ── Telemetry (per series) ────────────────────────────────────────
        if (environmentSeries.isNotEmpty()) {
            item(key = "environment") {
                EnvironmentSeriesList(environmentSeries, nowMs)
            }
        }

        // ── Paths ─────────────────────────────────────────────────────────
        // Keep the pending traceroute visible until a reply lands: a recent
        // traceroute to this contact that is not older than the request
        // supersedes it.
        val pendingTr = pendingTraceroute.value?.takeIf { pending ->
            recentTraceroutes.none { it.toContactId == contactId && it.timestampMs >= pending.timestampMs }
        }
        // The unanswered request is placed in front of the recent list, so a pending request plus
        // two recent traceroutes shows three entries with the pending one first. Once a reply
        // arrives, pendingTr is null and only the recent list remains.
        val displayedTr = pendingTr?.let { listOf(it) + recentTraceroutes } ?: recentTraceroutes
        // The section counts as having content if there is any path flow, any displayed
        // traceroute, including a pending one, or any hop buckets.
        val baseHasPath = !pathFlow.isEmpty() ||
            displayedTr.isNotEmpty() || hopDistribution.isNotEmpty()
        if (baseHasPath ||
            contact.protocol == NodeProtocol.MESHCORE ||
            contact.protocol == NodeProtocol.MESHTASTIC
        ) {
            // MeshCore and Meshtastic contacts always show the section.
            item(key = "paths") {
                // PathsSection receives both the combined displayedTr list and the raw
                // pendingTraceroute state, so it can show the merged list and still change the
                // pending entry.
                PathsSection(
                    displayedTr, contact, startMeshtasticTraceroute, pathTabChoice, pathFlow, hopDistribution,
                    selfContact, pathFlowStartsTracing, showPathFlowSheet, contacts, selectedTraceroute,
                    isConnected, pendingTraceroute, showTracerouteHopPicker
                )
            }
        }
        if (contact.protocol == NodeProtocol.MESHCORE) {
            item(key = "path-tests") {
                PathTestsCard(vm, nowMs, pathTestCandidate, showRepeaterPicker)
            }
        }

        // ── Relay count bar chart ───────────────────────────────────────────
        if (relayCounts.isNotEmpty()) {
            item(key = "relay-count-header") {
                RelayCountHeader()
            }
            item(key = "relay-count-chart") {
                RelayChartItem(rememberUpdatedState(relayCounts))(this)
            }
        }

        // ── Packets ─────────────────────────────────────────────────────────
        if (recentPackets.isNotEmpty() || packetHistory.isNotEmpty()) {
            item(key = "packets-header") {
                PacketsHeader()
            }
            // The header above is shown when either list has entries, but the chart is added only
            // when packet history exists. A contact with only recent packets gets the header and
            // the rows without a chart.
            if (packetHistory.isNotEmpty()) {
                item(key = "packets-history") {
                    PacketHistoryItem(vm, rememberUpdatedState(packetHistory))(this)
                }
            }
            // The "pkt-" prefix keeps packet keys apart from the fixed string keys and the
            // network-id keys in this same list. Duplicate packet ids would still break key
            // uniqueness.
            items(recentPackets.size, key = { i -> "pkt-${recentPackets[i].id}" }) { i ->
                PacketSummaryItem(recentPackets, i, onNavigateToMessageDetail, onNavigateToActivity, nowMs)
            }
        }

        item(key = "pins") {
            PinAction(showPinDialog)
        }

        // ── Mute this node ────────────────────────────────────────────────
        item(key = "mute-node") {
            // MuteNodeAction reads contactState, not the contact checked above, so this row can
            // still receive a null contact.
            MuteNodeAction(vm, contactState)
        }

        // ── Ignore this node ────────────────────────────────────────────
        item(key = "ignore-node") {
            // Ignore is wired through the list view model and the connection flag, and the result
            // is mirrored in the caller-owned isBlocked state.
            IgnoreNodeAction(contactListVm, contactId, isConnected, isBlocked)
        }

        // ── Purge / Remove ────────────────────────────────────────────────
        item(key = "destructive-actions") {
            // This item only raises the flags for the purge and remove confirmations. The dialogs
            // themselves and the actual deletion happen where those flags are observed.
            DestructiveActions(showPurgeDialog, showRemoveConfirm)
        }
    }
}
