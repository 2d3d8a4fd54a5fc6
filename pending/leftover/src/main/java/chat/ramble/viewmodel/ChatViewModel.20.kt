/*
 * Builds a trace map for one chat message on the Default dispatcher, and merges traceroute
 * activity records into the in-memory traceroute items. messageTraceMap reads the message, contact
 * and presence state flows once, at call time. It asks the repository for a MeshCore path corpus
 * only when the node protocol is MeshCore. reconcileTraceroutes rewrites entries of
 * mutableTracerouteItems in place and drops pendingOutboundByContact entries as traceroutes
 * complete. Its Boolean result tells the caller whether any item changed.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.ReturnPath
import chat.ramble.domain.model.TracerouteStatus
import chat.ramble.domain.model.parseRouteHops
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.MessageTraceMap
import chat.ramble.domain.relay.buildMeshCorePathCorpus
import chat.ramble.domain.relay.buildMessageTraceMap
import chat.ramble.domain.relay.parseMessageTrace
import chat.ramble.domain.repository.MessageRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

// This file shows part of the ChatViewModel class. It covers finding the MeshCore
// path corpus for a network, building a message's trace map, and keeping the
// traceroute items in step with the activity records.
// Members used here and declared elsewhere in the class:
//   companion: private val readMarkScope: CoroutineScope
//   companion: val MESHTASTIC_HOP_CHOICES: List<Int>
//   val messages: StateFlow<List<Message>>
//   val nodeProtocol: StateFlow<NodeProtocol>
//   val currentNetworkId: StateFlow<String?>
//   val currentNetworkContactIds: StateFlow<Set<String>>
//   val contacts: StateFlow<List<Contact>>
//   val relayPresenceByContactId: StateFlow<Map<String, ContactNetworkPresence>>
class ChatViewModel(
    private val messageRepository: MessageRepository,
) : BaseViewModel() {
    /**
     * Reconciliation only replaces entries already in this list, matched by id. It never adds or
     * removes items, so a record with no matching item is ignored.
     */
    private val mutableTracerouteItems = mutableListOf<ChatItem.Traceroute>()
    /**
     * Keyed by contact id. An entry is removed when a pending traceroute whose record names that
     * contact as fromContactId completes.
     */
    private val pendingOutboundByContact = mutableMapOf<String, String>()

    // Builds the path corpus from the stored MeshCore paths of a network; falls back to
    // the empty corpus when there is no network or the paths can't be loaded.
    private suspend fun meshCorePathCorpus(networkId: String?): MeshCorePathCorpus {
        if (networkId == null) return MeshCorePathCorpus.EMPTY
        return try {
            // Only the first emission of the flow is taken, so this is a one-shot read rather than
            // a subscription.
            val paths = messageRepository.observeMeshCorePathsForNetwork(networkId, 1000).first()
            buildMeshCorePathCorpus(paths.map { it.hops })
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // treated as a load failure.
            throw e
        } catch (e: Exception) {
            // Any other failure yields null, which the elvis below turns into the empty corpus.
            null
        } ?: MeshCorePathCorpus.EMPTY
    }

    /**
     * Returns null when the id is not in the current message list or the body holds no parseable
     * trace.
     */
    suspend fun messageTraceMap(messageId: String): MessageTraceMap? = withContext(Dispatchers.Default) {
        val message = messages.value.firstOrNull { it.id == messageId } ?: return@withContext null
        val trace = parseMessageTrace(message.body) ?: return@withContext null
        val protocol = nodeProtocol.value
        // Protocols other than MeshCore skip the repository read entirely.
        val corpus = if (protocol != NodeProtocol.MESHCORE) {
            MeshCorePathCorpus.EMPTY
        } else {
            meshCorePathCorpus(currentNetworkId.value)
        }
        buildMessageTraceMap(
            trace,
            protocol,
            contacts.value,
            currentNetworkContactIds.value,
            relayPresenceByContactId.value,
            corpus,
        )
    }

    /**
     * Each route-back path's route string becomes parsed hops paired with its SNR, keeping the
     * record's order.
     */
    private fun buildReturnPaths(r: ActivityRecord): List<ReturnPath> =
        r.routeBackPaths.map { ReturnPath(parseRouteHops(it.route), it.rxSnr) }

    // Completes pending traceroute items from their activity records, or refreshes their
    // extra return paths. Returns whether any item changed.
    private fun reconcileTraceroutes(allRecords: List<ActivityRecord>): Boolean {
        var changed = false
        for (record in allRecords) {
            if (record.packetType != ActivityType.TRACEROUTE) continue
            val index = mutableTracerouteItems.indexOfFirst { it.id == record.id }
            if (index < 0) continue
            val traceroute = mutableTracerouteItems[index]
            // Completion needs a PENDING item plus either a round-trip time or route data. A
            // pending item whose record only has route-back data stays pending and falls through
            // to the else branch.
            if (traceroute.status == TracerouteStatus.PENDING &&
                (record.roundTripMs != null || record.routeData != null)
            ) {
                mutableTracerouteItems[index] = traceroute.copy(
                    route = parseRouteHops(record.routeData),
                    routeBack = parseRouteHops(record.routeBackData),
                    additionalReturnPaths = buildReturnPaths(record),
                    rxSnr = record.rxSnr,
                    targetSnr = record.targetSnr,
                    roundTripMs = record.roundTripMs,
                    status = TracerouteStatus.RECEIVED,
                )
                record.fromContactId?.let { pendingOutboundByContact.remove(it) }
            } else {
                // This branch covers already received items and pending ones still lacking data.
                // An empty routeBackPaths list never clears additional paths already stored.
                if (record.routeBackPaths.isEmpty()) continue
                val paths = buildReturnPaths(record)
                // An unchanged path list is skipped so the method does not report a change for
                // identical data.
                if (paths == traceroute.additionalReturnPaths) continue
                mutableTracerouteItems[index] = traceroute.copy(additionalReturnPaths = paths)
            }
            // Reached only after one of the two writes above, so the result is true only when an
            // item was replaced.
            changed = true
        }
        return changed
    }
}
