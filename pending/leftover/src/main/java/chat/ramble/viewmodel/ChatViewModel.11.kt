/*
 * Lets the chat screen route contact actions (direct message, traceroute, ping) through a chosen
 * network and device. A pending action waits in a state flow until the user confirms a route. If
 * the chosen device's connection is closed, the view model emits a connect prompt; otherwise it
 * dispatches the action. Direct messages go out over the device's protocol, APRS or mesh, and the
 * route used is then stored with the contact. replyRouteFor reads the loaded messages to find the
 * network that last received a DM from the contact.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.getPickerLabel
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.protocol.aprs.AprsPath
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val nodeManager: NodeManager,
    private val contactRepository: ContactRepository,
) : BaseViewModel() {

    /**
     * Holds at most one action awaiting a route choice; confirmContactRoute consumes it, and null
     * means nothing is pending.
     */
    private val _pendingContactAction = MutableStateFlow<PendingContactAction?>(null)
    // Fires when a confirmed contact route points at a device whose connection isn't open —
    // lets the screen prompt the user to connect it first.
    private val _connectPromptRequired = MutableSharedFlow<ConnectPrompt>(extraBufferCapacity = 1)

    /**
     * Resolve a DM contact's known reply route to a candidate referencing a connection
     * that is currently open, or null. "Known reply route" = the network of the device that
     * received the contact's most recent incoming DM.
     */
    private fun replyRouteFor(
        contact: Contact,
        candidates: List<ContactRouteCandidate>,
        slots: List<ConnectionSlot>,
    ): ContactRouteCandidate? {
        // Only incoming DMs from this contact count; the latest by timestamp wins, and none gives
        // null.
        val incoming = messages.value
            .filter { !it.isOutgoing && it.dmContactId == contact.id }
            .maxByOrNull { it.timestampMs }
            ?: return null
        // A slot with no node, or a node with no network id, ends the lookup with null.
        val slot = slots.firstOrNull { it.node?.id == incoming.nodeId } ?: return null
        val networkId = slot.node?.networkId ?: return null
        // The first connected candidate on that network is returned; a disconnected one on the
        // same network is skipped.
        return candidates.firstOrNull { it.networkId == networkId && it.isConnected }
    }

    /** The user picked a network + device for the pending contact action. */
    fun confirmContactRoute(networkId: String, nodeId: String) {
        viewModelScope.launch {
            // Clearing the action before the suspending lookups means a repeated confirm finds
            // nothing and sends nothing twice.
            val action = _pendingContactAction.value ?: return@launch
            _pendingContactAction.value = null
            // An unknown contact drops the action silently, because it was already cleared.
            val contact = contactRepository.getById(action.contactId) ?: return@launch
            // Matches against the current snapshot of slots by node id, so a node absent from
            // every slot counts as not connected.
            val slot = nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }
            if (slot == null || !slot.isConnected) {
                // A missing slot still yields a prompt, with a blank network name and the label
                // "device".
                val node = slot?.node
                val purpose = when (action) {
                    is PendingContactAction.SendDm -> ContactRoutePurpose.DM
                    is PendingContactAction.SendTraceroute -> ContactRoutePurpose.TRACEROUTE
                    is PendingContactAction.SendPing -> ContactRoutePurpose.PING
                }
                _connectPromptRequired.emit(
                    ConnectPrompt(
                        contactId = contact.id,
                        purpose = purpose,
                        candidate = ContactRouteCandidate(
                            networkId = networkId,
                            networkName = node?.network?.name ?: "",
                            nodeId = nodeId,
                            deviceLabel = node?.let { getPickerLabel(it) } ?: "device",
                            isConnected = false,
                        ),
                    )
                )
                // The pending action is already cleared, so this confirmation sends nothing.
                return@launch
            }
            // Traceroute and ping always use channel index 0, and the confirmed network is passed
            // along as the route to remember.
            when (action) {
                is PendingContactAction.SendDm ->
                    performDmSend(
                        contact, networkId, nodeId, action.body, action.replyToId, action.hopLimit,
                    )
                is PendingContactAction.SendTraceroute ->
                    performTracerouteSend(contact, nodeId, channelIndex = 0, rememberNetworkId = networkId, hopLimit = action.hopLimit)
                is PendingContactAction.SendPing ->
                    performPingSend(contact, nodeId, channelIndex = 0, rememberNetworkId = networkId)
            }
        }
    }

    // Introduces us to the contact if new, sends the DM over the device's protocol
    // (APRS, or Meshtastic and/or MeshCore), then remembers the route used.
    suspend fun performDmSend(
        contact: Contact,
        networkId: String,
        nodeId: String,
        text: String,
        replyToId: String?,
        hopLimit: Int?,
        aprsPath: AprsPath? = null,
    ) {
        // With no protocol for the node, there is no introduction, no send and no remembered
        // route.
        val protocol = nodeManager.getProtocol(nodeId) ?: return
        introduceIfNew(contact, networkId, nodeId, protocol)
        // The branch follows the contact's protocol, not the device's.
        if (contact.protocol == NodeProtocol.APRS) {
            // Digipeaters are looked up only when no path was typed; otherwise the typed path
            // replaces the sticky path.
            val digipeaters = if (aprsPath != null) null else aprsDmDigipeaters(contact.id)
            protocol.aprs?.sendDirectMessage(
                toCallsign = contact.hexUserId,
                text = text,
                path = aprsPath ?: stickyAprsPath.value,
                replyToId = replyToId,
                routeVia = digipeaters,
                wasTypedPath = aprsPath != null,
            )
        } else {
            // Without our own contact id for this node, the mesh send stops before the route is
            // remembered.
            val myContactId = getMyContactId(nodeId) ?: return
            // The hex user id doubles as the numeric node id, e.g. "1a" becomes 26; unparseable
            // text becomes 0.
            protocol.meshtastic?.sendDirectMessage(
                contact.hexUserId, contact.hexUserId.toLongOrNull(16) ?: 0L,
                text, myContactId, replyToId, hopLimit = hopLimit,
            )
            val publicKey = contact.publicKey
            // MeshCore also sends when the device offers it and the contact has a public key, so
            // one DM can go out twice.
            if (protocol.meshcore != null && publicKey != null) {
                protocol.meshcore.sendDirectMessage(
                    publicKey, contact.hexUserId, text, myContactId, replyToId,
                )
            }
        }
        // Reached only when no early return fired.
        contactRepository.rememberDmRoute(contact.id, networkId, nodeId)
    }
}
