/*
 * Removes contacts from the local store and sends best-effort removals to connected radio nodes.
 * Both methods read the current slot list, keep connected nodes on the relevant network, and pick
 * the meshcore or meshtastic handle from getProtocol according to the contact's protocol. Send
 * failures are swallowed, so local deletion always goes ahead. removeContact sends first and
 * deletes afterwards, while removeContactsForNetwork deletes first and then sends using the
 * contact list the repository returned.
 */
package chat.ramble.connection

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import kotlinx.coroutines.flow.MutableStateFlow

class NodeManager(
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
) {

    /**
     * Slots may have no node, which is why node lists are built with mapNotNull. Each pass reads
     * value once, so slot changes made during the sends are not seen.
     */
    private val _slots = MutableStateFlow<List<ConnectionSlot>>(emptyList())

    /**
     * Remove a contact from the mesh and the local database.
     * Sends a removal to every connected node on the networks the contact is present on,
     * then deletes the contact, its direct messages and its protocol state.
     */
    suspend fun removeContact(contactId: String): Result<Unit> {
        // An unknown id fails here, before any send or deletion.
        val contact = contactRepository.getById(contactId)
            ?: return Result.failure(IllegalStateException("Contact not found"))

        // Send on-mesh removal on every connected network the contact is heard on.
        val presences = contactRepository.getPresences(contactId)
        // Unlike the network-wide removal, nodes here are not filtered by protocol. A handle
        // without the matching meshcore or meshtastic part does nothing because of the safe call.
        presences.forEach { presence ->
            val connectedNodes = _slots.value
                .mapNotNull { it.node }
                .filter { it.networkId == presence.networkId && isConnected(it.id) }
            connectedNodes.forEach { node ->
                val protocol = getProtocol(node.id) ?: return@forEach
                // Swallowing per-node exceptions lets the loop reach the remaining nodes and the
                // local deletion.
                try {
                    when (contact.protocol) {
                        NodeProtocol.MESHCORE -> {
                            val fullKey = contact.publicKey ?: return@forEach
                            protocol.meshcore?.removeContact(fullKey)
                        }
                        NodeProtocol.MESHTASTIC -> {
                            // hexUserId is read as base 16, so "1a2b" gives 6699. A non-hex id
                            // skips the node.
                            val nodenum = contact.hexUserId.toLongOrNull(16) ?: return@forEach
                            protocol.meshtastic?.removeContactByNodenum(nodenum)
                        }
                        // Nothing to remove on the air for APRS.
                        NodeProtocol.APRS -> {}
                    }
                } catch (e: Exception) {}
            }
        }

        // This runs even when no node was connected or every send failed.
        contactRepository.deleteById(contactId)
        messageRepository.deleteForDmContact(contactId)
        forgetContactInProtocols(contactId)
        return Result.success(Unit)
    }

    /**
     * Remove the contacts of [networkId] through the repository (passing [preserveFavorites]
     * on), delete the direct messages of those that are no longer stored, and send a
     * best-effort on-mesh removal for each removed contact over the connected nodes of the
     * same protocol on this network. Returns how many contacts were removed.
     */
    suspend fun removeContactsForNetwork(
        networkId: String,
        preserveFavorites: Boolean,
    ): Result<Int> {
        val removed = contactRepository.removeContactsForNetwork(networkId, preserveFavorites)
        // Drop messages only for contacts that are no longer stored at all.
        for (contact in removed) {
            val still = contactRepository.getById(contact.id)
            if (still == null) messageRepository.deleteForDmContact(contact.id)
        }

        // Best-effort on-mesh removal for each removed contact, over every connected
        // device of the same protocol on this network.
        val connectedNodes = _slots.value
            .mapNotNull { it.node }
            .filter { it.networkId == networkId && isConnected(it.id) }
        // Sends use the publicKey and hexUserId kept in removed, because the stored rows may
        // already be gone.
        removed.forEach { contact ->
            connectedNodes
                .filter { it.protocol == contact.protocol }
                .forEach { node ->
                    val protocol = getProtocol(node.id) ?: return@forEach
                    try {
                        when (contact.protocol) {
                            NodeProtocol.MESHCORE -> {
                                val fullKey = contact.publicKey ?: return@forEach
                                protocol.meshcore?.removeContact(fullKey)
                            }
                            NodeProtocol.MESHTASTIC -> {
                                val nodenum = contact.hexUserId.toLongOrNull(16) ?: return@forEach
                                protocol.meshtastic?.removeContactByNodenum(nodenum)
                            }
                            NodeProtocol.APRS -> {}
                        }
                    } catch (e: Exception) {}
                }
        }
        // This counts the contacts the repository reported, not successful sends, and is zero when
        // none matched.
        return Result.success(removed.size)
    }

    companion object {

    }
}
