/*
 * Holds the side-effect actions of a contact detail screen: saving outbound paths, sending
 * path-test traces, tracking their status, purging data and removing the contact. The lateinit
 * fields must be assigned before any action or flow runs; otherwise Kotlin throws
 * UninitializedPropertyAccessException. Saved paths go through setOutboundPath, except for APRS
 * contacts, which go through persistAprsOutbound on the AppStateRepository. Traces run on the node
 * manager's app scope and report back on the main thread. Test status is kept per statusKey in
 * activeTests and _testStatuses.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowTraceRoute
import chat.ramble.domain.relay.TracePlan
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.connection.NodeManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Side-effect actions: persisting paths, running tests, traces, purge/delete. */
class ContactDetailViewModel : BaseViewModel() {

    internal lateinit var contactId: String
    internal lateinit var messageRepository: MessageRepository
    internal lateinit var nodeManager: NodeManager
    private lateinit var traceroutePeekStore: TraceroutePeekStore
    /**
     * Nullable, so saveOutboundRoute silently skips saving for APRS contacts when it is absent.
     */
    private var appStateRepository: AppStateRepository? = null

    /** Set when this screen shows an unknown repeater; purge and removal are skipped then. */
    internal var unknownRepeater: UnknownRepeaterRef? = null

    private lateinit var contact: StateFlow<Contact?>
    private lateinit var savedOutboundPath: Flow<List<String>?>

    /** In-flight path tests: statusKey → placeholder id. */
    internal val activeTests = MutableStateFlow<Map<String, String>>(emptyMap())

    /** statusKey → test status. */
    internal lateinit var _testStatuses: MutableStateFlow<Map<String, PathTestStatus>>

    /**
     * Feeds the badge flow; expandedPathFlow's current value is what saveOutboundRoute resolves
     * hops against.
     */
    private lateinit var combinedPathFlow: StateFlow<PathFlow>
    private lateinit var expandedPathFlow: StateFlow<PathFlow>
    /**
     * Holds the inbound, outbound and suggested candidates that saveAsOutbound searches by id.
     */
    private lateinit var pathSectionState: StateFlow<ContactPathSectionState>

    /**
     * Readable from outside but assigned only here; reading it before assignment throws.
     */
    lateinit var outboundPathBadge: StateFlow<OutboundPathBadge>
        private set

    /**
     * Save the route's outbound hops as this contact's outbound path. APRS
     * contacts store it via [AppStateRepository].
     */
    fun saveOutboundRoute(route: PathFlowTraceRoute) {
        val cached = expandedPathFlow.value
        // Hops are resolved against the current snapshot of the expanded flow, not a fresh
        // collection.
        val outboundCsv = route.outboundHops(cached)
        // A null contact is not APRS, so it falls through to setOutboundPath.
        if (contact.value?.protocol == NodeProtocol.APRS) {
            val store = appStateRepository ?: return
            viewModelScope.launch {
                persistAprsOutbound(store, contactId, outboundCsv)
            }
            // Returns so an APRS save does not also go through setOutboundPath.
            return
        }
        setOutboundPath(outboundCsv)
    }

    /**
     * Outbound path badge, derived from the contact, its saved outbound path,
     * the combined path flow and the contact's DM messages.
     */
    internal fun outboundPathBadgeFlow(): Flow<OutboundPathBadge> = combine(
            contact,
            savedOutboundPath,
            combinedPathFlow,
            messageRepository.observeForDm(contactId)
                .map { rows -> rows.filter { it.senderUserId == "self" } }
                .distinctUntilChanged(),
        ) { contact, cached, flow, rows ->
            contact ?: return@combine OutboundPathBadge.NONE
            val base = OutboundPathBadge.of(
                contact, cached, flow, rows, contact.crossNetSince()
            )
            // Only a PATH_MATCHES_PASSED badge is refined further; every other badge is returned
            // unchanged.
            if (base != OutboundPathBadge.PATH_MATCHES_PASSED) return@combine base
            // Keeps at most the first two self-sent rows, in list order, that have a delivery
            // status, are recent, and either were confirmed on the cached path or carry a
            // fromPath.
            val recent = rows
                .filter {
                    it.senderUserId == "self" && it.deliveryPathStatus != null &&
                        it.isRecentForPathMismatch() &&
                        (it.outgoingPathStatus == chat.ramble.domain.model
                            .OutgoingPathStatus.DELIVERED_ON_CACHED_PATH_CONFIRMED ||
                            it.fromPath != null)
                }.take(2)
            val observed = recent.firstOrNull()?.fromPath?.directionCount()
            // For example, direction counts 2 and 2 give PATH_MISMATCH, while 2 and 3 keep the
            // base badge. Fewer than two rows, or a null first fromPath, also keep the base badge.
            val anyMismatch = observed != null && recent.drop(1).any {
                it.fromPath?.directionCount() == observed
            }
            if (!anyMismatch) base else OutboundPathBadge.PATH_MISMATCH
        }

    /**
     * Send a trace for [plan] through the MeshCore protocol of the preferred
     * route and record it under [statusKey].
     */
    private fun dispatchTrace(
        c: Contact,
        plan: TracePlan,
        candidateOutbound: List<String>,
        statusKey: String,
    ) {
        // Runs in the app scope so the trace is not tied to this screen.
        nodeManager.appScope.launch {
            try {
                // With no preferred route or no MeshCore protocol, the launch ends quietly and no
                // status is marked.
                val protocol = resolvePreferredRoute()?.second
                    ?: return@launch
                val meshcore = nodeManager.getProtocol(protocol)?.meshcore
                    ?: return@launch
                // Lowercased so hops can be compared with the lowercased hexUserId below.
                var meta = candidateOutbound.map { it.lowercase() }
                // Drop a trailing hop that is the repeater's own prefix.
                if (c.role == ContactRole.REPEATER && meta.isNotEmpty()) {
                    val t = c.hexUserId.lowercase()
                    // For example, hexUserId "A1B2C3" with meta ["ff","a1"] gives
                    // "a1b2c3".startsWith("a1"), so meta becomes ["ff"].
                    if (t.startsWith(meta.last())) meta = meta.dropLast(1)
                }
                val pathMeta = PathTestMeta(
                    meta,
                    plan.targetHex,
                    plan.returnLeg,
                )
                // The returned test id ties the trace to both the peek store and the status entry
                // under statusKey.
                val testId = meshcore.sendTraceVia(
                    contactId, plan.wireBytes(), plan.outLegLen, pathMeta.toJson(), plan.pathSz
                )
                traceroutePeekStore.begin(c, testId)
                // The status update is switched onto the main dispatcher; it happens only after a
                // successful send.
                withContext(Dispatchers.Main) { markTraceDispatched(statusKey, testId) }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels; other failures are only
                // printed.
                throw ce
            } catch (e: Exception) {
                println("ContactDetailViewModel: trace send failed: ${e.message}")
            }
        }
    }

    /**
     * Track an in-flight test: Testing, then TimedOut if still Testing after
     * 90 seconds. Keyed by the caller's [statusKey] so concurrent tests stay
     * independent.
     */
    internal fun trackTest(statusKey: String, placeholderId: String) {
        // Reusing a statusKey overwrites its earlier placeholder and status.
        activeTests.value = activeTests.value + (statusKey to placeholderId)
        _testStatuses.value = _testStatuses.value + (statusKey to PathTestStatus.Testing)
        viewModelScope.launch {
            // The timer lives in viewModelScope, so clearing the view model drops it.
            delay(90_000L)
            // A test that already left Testing is left alone; only a still-pending one becomes
            // TimedOut and is dropped from activeTests.
            if (_testStatuses.value[statusKey] is PathTestStatus.Testing) {
                _testStatuses.value = _testStatuses.value + (statusKey to PathTestStatus.TimedOut)
                activeTests.value = activeTests.value - statusKey
            }
        }
    }


    /**
     * Save a discovered path as this contact's outbound path: resolve the
     * candidateId's hops, orient inbound as the reversed return path, persist
     * via setOutboundPath.
     */
    fun saveAsOutbound(candidateId: String) {
        val state = pathSectionState.value
        // Lists are searched inbound, then outbound, then suggestions, so the first id match wins;
        // an unknown id saves nothing.
        val candidate = (state.inbound + state.outbound + state.suggestions)
            .firstOrNull { it.id == candidateId } ?: return
        val hops = if (candidate.direction == PathDirection.INBOUND) {
            // Inbound hops run toward this device, so [a,b,c] is saved as [c,b,a].
            candidate.hops.reversed()
        } else {
            candidate.hops
        }
        setOutboundPath(hops)
    }

    /** Purge the selected kinds of data, then [onDone]. */
    fun purgeData(
        deviceMetrics: Boolean,
        environment: Boolean,
        positions: Boolean,
        messages: Boolean,
        onDone: () -> Unit = {},
    ) {
        // For an unknown repeater this returns without purging and without calling onDone.
        if (unknownRepeater != null) return
        viewModelScope.launch {
            purgeDataSuspend(deviceMetrics, environment, positions, messages, onDone)
        }
    }

    /** Remove this contact and report whether it succeeded. */
    fun removeContact(onResult: (Boolean) -> Unit = {}) {
        // Returns without calling onResult for an unknown repeater.
        if (unknownRepeater != null) return
        viewModelScope.launch {
            // onResult receives the Result's isSuccess, so any failure reports false.
            onResult(nodeManager.removeContact(contactId).isSuccess)
        }
    }

    /** Remove this contact from one network; reports the result, false on failure. */
    fun removeNetworkPresence(networkId: String, onResult: (Boolean) -> Unit = {}) {
        if (unknownRepeater != null) return
        viewModelScope.launch {
            // A failed Result reports false; a successful one passes its own Boolean through.
            onResult(
                nodeManager.removeContactFromNetwork(contactId, networkId)
                    .getOrElse { false },
            )
        }
    }

}
