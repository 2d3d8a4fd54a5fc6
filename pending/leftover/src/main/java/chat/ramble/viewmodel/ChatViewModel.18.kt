/*
 * Sends a traceroute from one node to a contact and keeps an in-session list of traceroute chat
 * items. performTracerouteSend resolves the node's protocol and parses the contact's hex id. It
 * then records a PENDING placeholder, published through a state flow, and sends through whichever
 * protocol handles are present. If any send returned normally, it passes the contact to the peek
 * store. The item list and the contact-to-pending-id map are shared state changed on each send.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.TracerouteStatus
import chat.ramble.domain.relay.defaultTracePlanFor
import chat.ramble.domain.relay.normalizeOutboundPath
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.util.currentTimeMs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val nodeManager: NodeManager,
    private val contactRepository: ContactRepository,
) : BaseViewModel() {

    // In-session traceroute history; outbound entries are added at send time.
    private val mutableTracerouteItems = mutableListOf<ChatItem.Traceroute>()
    /**
     * Set to a fresh copy after every change to the mutable list, so collectors never hold the
     * list that is being mutated.
     */
    private val _tracerouteItems = MutableStateFlow<List<ChatItem.Traceroute>>(emptyList())

    // Contact id -> id of the pending outbound traceroute item.
    private val pendingOutboundByContact = mutableMapOf<String, String>()

    private val traceroutePeekStore = TraceroutePeekStore(viewModelScope)

    private suspend fun performTracerouteSend(
        contact: Contact,
        nodeId: String,
        channelIndex: Int,
        rememberNetworkId: String?,
        hopLimit: Int?,
    ) {
        val protocol = nodeManager.getProtocol(nodeId)
        // With no protocol, nothing is recorded or sent.
        if (protocol == null) {
            logTraceroute(nodeId, "node $nodeId has no protocol bound")
            return
        }

        // For example "!a1b2" becomes "a1b2" and parses in base 16 to 41394; a non-hex id aborts
        // before any placeholder exists.
        val hexId = contact.hexUserId.removePrefix("!")
        val longHexId = hexId.toLongOrNull(16)
        if (longHexId == null) {
            logTraceroute(nodeId, "contact hex $hexId not parseable")
            return
        }

        val initiatedAtMs = currentTimeMs()
        val placeholder = ChatItem.Traceroute(
            id = "outbound-traceroute:${contact.id}:$initiatedAtMs",
            timestampMs = initiatedAtMs,
            status = TracerouteStatus.PENDING,
            channelName = nodeLabelOf(nodeId),
            nodeTrail = emptyList(),
            contactId = contact.id,
        )
        // The placeholder is stored before sending, so it stays in the list as PENDING even if the
        // send throws.
        pendingOutboundByContact[contact.id] = placeholder.id
        mutableTracerouteItems.add(placeholder)
        _tracerouteItems.value = mutableTracerouteItems.toList()

        // A null or empty short name falls back to the hex id.
        val name = contact.shortName?.takeIf { it.isNotEmpty() } ?: hexId
        logTraceroute(nodeId, "→ $name (slot $channelIndex)")
        // peekWired turns true only after a send call returns normally, and meshcorePeekId stays
        // null when only the meshtastic branch runs.
        var peekWired = false
        var meshcorePeekId: String? = null
        try {
            val meshtastic = protocol.meshtastic
            if (meshtastic != null) {
                meshtastic.sendTraceroute(
                    contactHex = hexId,
                    longHex = longHexId,
                    channelIndex = channelIndex,
                    hopLimit = hopLimit,
                )
                peekWired = true
            }

            // Each handle is checked on its own, so a protocol exposing both sends twice.
            val meshcore = protocol.meshcore
            if (meshcore != null) {
                // The caller's network id wins over the node lookup; if neither yields one,
                // presence is null and both paths are empty.
                val networkId = rememberNetworkId ?: nodeManager.networkIdForNode(nodeId)
                val presence = networkId?.let { contactRepository.getPresence(contact.id, it) }
                val outbound = presence?.outboundPath.orEmpty()
                val inbound  = presence?.inboundPath.orEmpty()
                val allContacts = contactRepository.getAll()
                val plan = defaultTracePlanFor(contact, outbound, inbound, allContacts)
                meshcorePeekId = if (plan != null) {
                    meshcore.sendTraceVia(
                        contact.id,
                        plan.wireBytes(),
                        plan.outLegLen,
                        PathTestMeta(
                            outboundHops   = normalizeOutboundPath(outbound, contact),
                            targetHex      = plan.targetHex,
                            expectedReturn = plan.returnLeg,
                        ).toJson(),
                        plan.pathSz,
                    )
                } else {
                    // No usable plan: send an empty trace tag with the default options.
                    meshcore.sendTraceVia(contact.id, ByteArray(0))
                }
                peekWired = true
            }

            // Only a network id handed in by the caller is remembered as the DM route.
            if (rememberNetworkId != null) {
                contactRepository.rememberDmRoute(contact.id, rememberNetworkId, nodeId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // After logging, execution continues to the peek step, with peekWired reflecting only
            // sends that finished before the throw.
            logTraceroute(nodeId, "send threw: ${e.message ?: e::class.simpleName}")
        }

        if (peekWired) {
            // Receives the id returned by sendTraceVia, or null when no meshcore send completed.
            traceroutePeekStore.begin(contact, meshcorePeekId)
        }

        viewModelScope.launch {
        }
    }
}
