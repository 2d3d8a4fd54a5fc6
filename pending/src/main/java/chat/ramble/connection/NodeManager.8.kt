/*
 * NodeManager keeps the current connection slots in a state flow and the per-node protocol
 * handlers in a map guarded by a lock, and runs per-node tasks against them. Removing a contact
 * first drops its presence on one network, then makes a best-effort device-side removal on each
 * connected node of that network and protocol, then clears the stored DMs and handler state.
 * Status and device-config calls resolve a node to its APRS station identity or its protocol
 * handler. An APRS station identity takes priority over any Meshtastic handler.
 */
package chat.ramble.connection

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.util.Lock
import kotlinx.coroutines.flow.MutableStateFlow

class NodeManager(
    internal val contactRepository: ContactRepository,
    internal val messageRepository: MessageRepository,
    internal val aprsIdentities: AprsIdentities,
) {
    companion object

    /**
     * Each slot carries an optional node, which gives the network id, protocol and node id, and a
     * state that isConnected reads.
     */
    internal val _slots = MutableStateFlow<List<ConnectionSlot>>(emptyList())

    /**
     * Handlers are keyed by a String. Reads of this map go through mapsLock.
     */
    internal val protocolHandlers = mutableMapOf<String, ConnectedProtocol>()
    internal val mapsLock = Lock()

    /**
     * Remove [contactId] from [networkId]'s roster on the device:
     *  - Meshtastic: remove the contact by its node number.
     *  - MeshCore: tell the radio to remove the contact by its public key.
     *  - APRS: nothing (no device store).
     * Then drop our imported presence and any DMs keyed to this contact. Every radio
     * write is best-effort: an unreachable device must not strand the local cleanup.
     */
    suspend fun removeContactFromNetwork(
        contactId: String,
        networkId: String,
    ): Result<Boolean> {
        // A missing contact fails before any presence, radio or message change is made.
        val contact =
            contactRepository.getById(contactId)
                ?: return Result.failure(IllegalStateException("Contact not found"))

        // Remove our imported presence for this contact from the one network.
        val removed = contactRepository.removePresence(contactId, networkId)

        // Only nodes that are on the target network and whose slot is connected get a device-side
        // removal.
        val protocolContacts =
            _slots.value
                .mapNotNull { it.node }
                .filter { it.networkId == networkId && isConnected(it.id) }

        for (node in protocolContacts) {
            if (node.protocol != contact.protocol) continue
            val protocol = getProtocol(node.id) ?: continue
            try {
                when (contact.protocol) {
                    NodeProtocol.MESHTASTIC -> {
                        // hexUserId is parsed as base 16, so "1a" gives node number 26. An
                        // unparsable id skips only this node.
                        val nodeNum = contact.hexUserId.toLongOrNull(16) ?: continue
                        protocol.meshtastic?.removeContactByNodenum(nodeNum)
                    }
                    NodeProtocol.MESHCORE -> {
                        val publicKey = contact.publicKey ?: continue
                        protocol.meshcore?.removeContact(publicKey)
                    }
                    NodeProtocol.APRS -> {
                        // APRS has no device-side contact store; removal is local-only.
                    }
                }
            } catch (e: Exception) {
                // Best-effort: a failed radio write must not stop the local cleanup.
            }
        }

        // The device-side removals above run even when no presence was removed. Messages and
        // handler state are cleared only when a presence was removed.
        if (!removed) return Result.success(false)

        // Drop the persisted messages of this contact's DM conversation.
        messageRepository.deleteForDmContact(contactId)

        // Let every connected Meshtastic handler forget the contact.
        forgetContactInProtocols(contactId)

        return Result.success(true)
    }

    internal suspend fun forgetContactInProtocols(contactId: String) {
        // The handler list is copied under the lock and the lock is released before the suspending
        // forgetContact calls, so those calls never run while the lock is held.
        mapsLock.lock()
        val handlers =
            try {
                protocolHandlers.values.toList()
            } finally {
                mapsLock.unlock()
            }
        for (protocol in handlers) {
            protocol.meshtastic?.forgetContact(contactId)
        }
    }

    /** True if [nodeId]'s slot is in the Connected state. */
    fun isConnected(nodeId: String): Boolean =
        slotForNode(nodeId)?.state?.isConnected == true

    /**
     * Returns null when the node has no handler or no Meshtastic handler. forceRefresh and
     * onProgress are passed through unchanged.
     */
    suspend fun fetchDeviceConfig(
        nodeId: String,
        forceRefresh: Boolean = false,
        onProgress: suspend (current: Int, total: Int) -> Unit = { _, _ -> },
    ): DeviceConfigSerializer.RawDeviceConfig? {
        val protocol = getProtocol(nodeId) ?: return null
        return protocol.meshtastic?.fetchFullConfig(forceRefresh, onProgress)
    }

    /**
     * Current status string for [nodeId]. APRS stations read their station's
     * status text; otherwise the Meshtastic handler's cached status message, or `null`.
     */
    fun statusMessageOf(nodeId: String): String? =
        aprsStationOf(nodeId)?.station?.statusText
            ?: getProtocol(nodeId)?.meshtastic?.cachedStatusMessage()

    /** True when [nodeId] can get a status message: an APRS station, or a node
     *  whose Meshtastic handler supports status messages. */
    fun supportsStatusMessage(nodeId: String): Boolean =
        aprsStationOf(nodeId) != null ||
            getProtocol(nodeId)?.meshtastic?.supportsStatusMessage() == true

    /**
     * Set the status text on the node that owns [nodeId]. APRS stations store the
     * trimmed text on their station; Meshtastic nodes write it to the device; no-op
     * when the node can't hold one.
     */
    suspend fun setStatusMessage(nodeId: String, status: String) {
        // An APRS identity wins, so an APRS node never reaches the Meshtastic branch. Only this
        // branch trims the text.
        aprsStationOf(nodeId)?.let {
            val sanitized = status.trim()
            aprsIdentities.updateStation(it.station.copy(statusText = sanitized))
            return
        }
        val protocol = getProtocol(nodeId) ?: return
        // Meshtastic receives the status exactly as given, without trimming.
        protocol.meshtastic?.setStatusMessage(status)
    }

    /** The [AprsStationIdentity] of the APRS node for [nodeId], or `null` if the
     *  node isn't APRS or has no current identity for its network. */
    private fun aprsStationOf(nodeId: String): AprsStationIdentity? {
        // An unknown node id, or a slot with no node, gives null.
        val node = slotForNode(nodeId)?.node ?: return null
        if (node.protocol != NodeProtocol.APRS) return null
        return aprsIdentities.current(node.networkId)
    }
}
