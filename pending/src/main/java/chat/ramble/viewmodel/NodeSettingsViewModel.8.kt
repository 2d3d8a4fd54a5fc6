/*
 * Reconciles one node's channel assignments with a chosen set of kept channels and an optional
 * primary channel. applyChannelsNow reads the node from the node flow. It may first settle the
 * primary channel in slot 0. It then re-reads the assignments and runs three passes in order: drop
 * duplicates, release dropped channels, then add or cache kept channels. Steps check the shared
 * channel-write error and stop once it is non-null, so an error left from earlier ends the run at
 * its first check.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NodeSettingsViewModel(
    val nodeId: String,
    val nodeManager: NodeManager,
    val channelAssignmentRepository: ChannelAssignmentRepository,
    val channelRepository: ChannelRepository,
    private val node: StateFlow<Node?>,
) : BaseViewModel() {

    /**
     * A non-null value means a channel write reported an error; failed() reads it.
     */
    private val _channelWriteError = MutableStateFlow<String?>(null)

    /**
     * Applies [keptChannelIds] as the channels of this node. When the node takes channel writes,
     * [primaryChannelId] is moved or written into slot 0 first. Duplicate assignments of a channel
     * are dropped, dropped channels release their assignments that are not live, and kept channels
     * are put on the node or marked cached. Stops as soon as a channel write reports an error.
     * Does nothing for APRS nodes.
     */
    private suspend fun applyChannelsNow(
        primaryChannelId: String?,
        keptChannelIds: Set<String>,
    ) {
        val n = node.value ?: return
        if (n.protocol == NodeProtocol.APRS) return
        // Stop as soon as a channel write has reported an error.
        fun failed() = _channelWriteError.value != null
        val watching = nodeManager.watchesChannels(this.nodeId)
        // Meshtastic nodes always get the primary written to the node; other protocols only when
        // the manager watches this node's channels.
        val writesToNode = n.protocol == NodeProtocol.MESHTASTIC || watching
        // Picks how a dropped channel is released later: marked not cached when true, taken off
        // the node otherwise.
        val writesConfig = watching || nodeManager.supportsLiveChannels(n)

        if (writesToNode && primaryChannelId != null) {
            val assignments = channelAssignmentRepository.getForNode(this.nodeId)
            val slot0 = assignments.firstOrNull { it.slotIndex == 0 }
            // Also true when no slot-0 assignment exists, because a null channel id never equals a
            // non-null primary id.
            if (slot0?.channelId != primaryChannelId) {
                // The primary channel already has an assignment on this node: move it to slot 0.
                val moving = assignments.firstOrNull { it.channelId == primaryChannelId }
                if (moving != null) {
                    setPrimaryNow(moving.id)
                } else {
                    // Otherwise put the current slot-0 channel back on the node if it is kept,
                    // then write the primary channel into slot 0.
                    val chosen = channelRepository.getById(primaryChannelId) ?: return
                    val parked = slot0
                        ?.channelId
                        ?.takeIf { it in keptChannelIds }
                        ?.let { channelRepository.getById(it) }
                    // A false result from either write ends the apply.
                    if (parked != null && !putOnNode(n, parked, watching)) return
                    if (!writeSlotZero(n, chosen)) return
                }
                if (failed()) return
            }
        }

        // Read again because the primary step may have changed this node's assignments.
        val assignments = channelAssignmentRepository.getForNode(this.nodeId)
        val byChannel = assignments.groupBy { it.channelId }
        // Assignments of each channel, on-node rows first; the first one is the one kept.
        val onNode = byChannel.mapValues { (_, rows) ->
            rows.sortedWith(ChannelAssignment.ON_NODE_FIRST)
        }
        // Set plus list yields a set, so each id appears once. Example: kept {A, B}, assignments
        // for B and C, primary A gives offered B, C. The primary is never touched by later passes.
        val offered = (keptChannelIds + assignments.map { it.channelId }).filter { it != primaryChannelId }
        // Ids missing from the channel repository are skipped. adopt is null when the channel has
        // no assignment on this node.
        val channels = offered.mapNotNull { channelId ->
            channelRepository.getById(channelId)?.let { it to onNode[channelId]?.first() }
        }

        // Drop every assignment of a channel except the one kept for it.
        for ((channel, adopt) in channels) {
            for (a in onNode[channel.id].orEmpty().filter { it.id != adopt?.id }) {
                dropDuplicate(n, a, watching)
                if (failed()) return
            }
        }

        // Dropped channels: release their assignments that are not live.
        for ((channel, adopt) in channels) {
            if (channel.id in keptChannelIds) continue
            // Live assignments of dropped channels stay untouched, and so do channels without an
            // assignment.
            if (adopt == null || adopt.isLive) continue
            if (writesConfig) {
                setCachedNow(adopt.id, cached = false)
            } else {
                takeOffNode(n, adopt)
            }
            if (failed()) return
        }

        // Kept channels: put the ones without an assignment on the node, mark live ones cached.
        for ((channel, adopt) in channels) {
            if (channel.id !in keptChannelIds) continue
            if (adopt == null) {
                if (!putOnNode(n, channel, watching)) return
            } else if (adopt.isLive) {
                setCachedNow(adopt.id, cached = true)
            }
            if (failed()) return
        }
    }
}
