/*
 * Moves one node's channel assignments between live node slots and app-only cache slots, and
 * writes named channels into node slots. Nodes that watch channels only flip a cached flag in the
 * repository. Other nodes that support live channels are changed over their connected protocol
 * handler. For those, the repository rows are updated together with the node-side writes and
 * deletes. writeChannelAt is the shared path that stores the channel rows and pushes Meshtastic
 * slots.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.protocol.meshtastic.PositionPrecisionLimits

/**
 * Moves a node's channel assignments between the node's own slots and the app
 * cache, and writes channels to node slots.
 *
 * "Keep cached" removes the channel from the node's slots while the app keeps the
 * channel row. Promoting a cached channel writes it to a free node slot; demoting
 * a live one deletes the slot and keeps only the cache.
 */
class ChannelPlacement(
    private val nodeManager: NodeManager,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
) {

    /**
     * Whether [assignment] on [n] may be switched between live and cached. A node
     * that neither watches channels nor supports live channels never may.
     */
    suspend fun canSetCached(n: Node, assignment: ChannelAssignment): Boolean {
        // A watching node passes this gate even without live-channel support; only the slot rule
        // is left to decide.
        val watching = nodeManager.watchesChannels(n.id)
        if (!watching && !nodeManager.supportsLiveChannels(n)) return false
        return canSetCached(n, assignment.slotIndex, watching)
    }

    /**
     * Move one channel assignment between the node and the app cache. Returns a
     * user-facing reason on a node-side failure, null otherwise.
     */
    suspend fun setCached(n: Node, assignmentId: String, cached: Boolean): String? {
        // Watching nodes never touch the radio here: the flag is stored and the app channel list
        // refreshed, and the method always reports success.
        if (nodeManager.watchesChannels(n.id)) {
            channelAssignmentRepository.setCached(assignmentId, cached)
            nodeManager.refreshAppChannels(n.id)
            return null
        }
        // Unsupported nodes and missing rows return null, so the caller sees no error text for
        // them.
        if (!nodeManager.supportsLiveChannels(n)) return null
        val assignment = channelAssignmentRepository.getById(assignmentId) ?: return null
        val channel = channelRepository.getById(assignment.channelId) ?: return null
        // For example, cached=true with isLive=false means the assignment is already cache-only,
        // so nothing is sent.
        if (assignment.isLive == !cached) return null // already in the requested state
        val protocol = nodeManager.getProtocol(n.id)
            ?: return "Connect the node to change where its channels are kept."
        // Slot indices already assigned on this node.
        val slotsInUse = channelAssignmentRepository.getForNode(n.id).map { it.slotIndex }.toSet()

        if (cached) {
            // Demote: remove the channel from its node slot and keep a cache-only
            // assignment. The Meshtastic primary channel is never demotable.
            if (n.protocol == NodeProtocol.MESHTASTIC && assignment.slotIndex == 0) {
                return "The primary channel stays on the node."
            }
            // Cache-only assignments take the first unused slot index from 100 up.
            val freeSlot = generateSequence(100) { it + 1 }.first { it !in slotsInUse }
            when (n.protocol) {
                // Only the MeshCore delete result is checked before continuing; the Meshtastic
                // call's result is not used.
                NodeProtocol.MESHTASTIC -> protocol.meshtastic?.sendDeleteChannel(assignment.slotIndex)
                NodeProtocol.MESHCORE ->
                    if (protocol.meshcore?.sendDeleteChannel(assignment.slotIndex) != true)
                        return "The node rejected the channel removal."
                NodeProtocol.APRS -> return null
            }
            // The live assignment row is removed only after the cache slot is written.
            when (n.protocol) {
                NodeProtocol.MESHTASTIC ->
                    writeChannelAt(n, freeSlot, channel.name, channel.psk)
                NodeProtocol.MESHCORE -> {
                    // Without a MeshCore handler, the demote stops after the node-side delete,
                    // leaving no new slot written and the live row kept. A channel without a key
                    // takes an all-zero secret, as the channel editor writes it.
                    val meshcore = protocol.meshcore ?: return null
                    val psk = channel.psk ?: ByteArray(16)
                    if (!meshcore.sendSetChannel(freeSlot, channel.name, psk)) {
                        return "The node rejected the channel write."
                    }
                }
                NodeProtocol.APRS -> return null
            }
            channelAssignmentRepository.delete(assignment.id)
            return null
        }

        // Promote: write the channel to a free node slot first, then remove the
        // cache-only slot. Meshtastic uses slots 1..7; MeshCore takes any free
        // group slot.
        val freeSlot = when (n.protocol) {
            // Example: slots {0, 1, 2} in use gives 3; all of 1..7 taken gives null and the
            // no-free-slot message.
            NodeProtocol.MESHTASTIC ->
                (1 until 8).firstOrNull { it !in slotsInUse }
            // A missing handler or unknown maxGroupChannels also yields null, which ends in the
            // no-free-slot message.
            NodeProtocol.MESHCORE ->
                protocol.meshcore?.maxGroupChannels?.let { max ->
                    (0 until max).firstOrNull { it !in slotsInUse }
                }
            NodeProtocol.APRS -> null
        }
            ?: return "The node has no free channel slot. Make another channel live first."
        // The new slot is written before the old cache slot is removed, so a rejected MeshCore
        // write returns with the cache assignment still in place.
        when (n.protocol) {
            NodeProtocol.MESHTASTIC ->
                writeChannelAt(n, freeSlot, channel.name, channel.psk)
            NodeProtocol.MESHCORE -> {
                val psk = channel.psk ?: return null
                if (protocol.meshcore?.sendSetChannel(freeSlot, channel.name, psk) != true) {
                    return "The node rejected the channel write."
                }
            }
            NodeProtocol.APRS -> return null
        }
        // Both handlers are tried on the old cache slot index; a null handler skips its call.
        protocol.meshtastic?.sendDeleteChannel(assignment.slotIndex)
        protocol.meshcore?.sendDeleteChannel(assignment.slotIndex)
        channelAssignmentRepository.delete(assignment.id)
        return null
    }

    /**
     * Write [name]/[psk] to [slotIndex] on [n], creating the channel and assignment
     * rows so the UI reads back what was written. On Meshtastic,
     * [positionPrecisionBits] is clamped and also sent for the slot.
     */
    suspend fun writeChannelAt(
        n: Node,
        slotIndex: Int,
        name: String,
        psk: ByteArray?,
        positionPrecisionBits: Int? = null,
    ) {
        // An unnamed channel on the network's public PSK takes the network's
        // public channel name.
        val real = n.network
        // Example: an empty name with a PSK equal to the network's public PSK becomes the
        // network's public channel name; any other name or PSK is kept as given.
        val effectiveName = if (
            name.isEmpty() && psk != null &&
            real != null && real.hasPublicChannel &&
            real.publicChannelPsk != null && psk.contentEquals(real.publicChannelPsk) &&
            real.publicChannelName.isNotEmpty()
        ) real.publicChannelName else name
        // Lookup is keyed by protocol, effective name and PSK, so writing the same channel to two
        // slots reuses one channel row.
        val channel = channelRepository.findOrCreate(n.protocol, effectiveName, psk)
        // The id comes from node and slot index, so a later write to the same slot replaces this
        // row.
        channelAssignmentRepository.upsert(
            ChannelAssignment(
                id = ChannelAssignment.idFor(n.id, slotIndex),
                nodeId = n.id,
                channelId = channel.id,
                slotIndex = slotIndex,
                deviceReportedName = effectiveName,
            )
        )
        // Link the channel to the node's network.
        n.networkId?.let { networkId ->
            networkChannelRepository.findOrCreate(networkId, channel.id)
        }
        // Cleanup runs after the upsert, which may have replaced a row that pointed to another
        // channel.
        channelRepository.deleteOrphans()
        // Precision is clamped only when it is given; null is passed through unchanged to the
        // send.
        val stampedPrecision = positionPrecisionBits
            ?.let { PositionPrecisionLimits.clamp(it, psk, n.firmwareVersion) }
        // Without a connected protocol or Meshtastic handler nothing is sent, but the rows above
        // are already stored.
        nodeManager.getProtocol(n.id)?.meshtastic?.sendSetChannel(
            slotIndex, effectiveName, psk, stampedPrecision
        )
    }

    /**
     * In canSetCached, && binds before ||, so the rule is (not Meshtastic and not watching) or
     * slot is not 0. Example: Meshtastic slot 0 gives false, and a non-watching MeshCore slot 0
     * gives true.
     */
    companion object {
        /**
         * Slot rule behind [canSetCached]: slot 0 stays on the node unless the node
         * is not Meshtastic and does not watch channels.
         */
        fun canSetCached(n: Node, slotIndex: Int, watching: Boolean): Boolean =
            n.protocol != NodeProtocol.MESHTASTIC && !watching || slotIndex != 0
    }
}
