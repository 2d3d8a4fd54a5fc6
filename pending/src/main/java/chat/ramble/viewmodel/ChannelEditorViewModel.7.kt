/*
 * Finds free channel slots on a node, forwards notification-level changes, and edits the
 * per-network channel display order kept in app state. Slot lookups read the node manager's
 * current slot list together with the node's stored channel assignments. Order edits decode the
 * stored order, change it, and write it back only when it differs.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.connection.NodeManager
import kotlinx.coroutines.flow.StateFlow

// This file shows part 7 of 8 of the ChannelEditorViewModel class. This part holds the
// channel-slot lookups, the notification-level update and the channel-order edits.
// Members used here, declared in other parts:
//   class Editor
//   class Row
class ChannelEditorViewModel(
    /** Network the editor was opened under. */
    val networkId: String,
    private val nodeManager: NodeManager,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val appStateRepository: AppStateRepository,
    private val channelListViewModel: ChannelListViewModel,
) : BaseViewModel() {
    /** Channel capacity summary shown by the editor. */
    data class Capacity(
        val used: Int,
        /** Null = unbounded. */
        val max: Int?,
        val isFull: Boolean,
        val label: String,
    )

    // ── Notifications ─────────────────────────────────────────────────

    fun setNotificationLevel(rowId: String, level: ChannelNotificationLevel) {
        /**
         * Returns silently, forwarding nothing, when no row has this id or the matching row has no
         * conversation id.
         */
        val conversationId = editor.value.rows.firstOrNull { it.rowId == rowId }?.conversationId ?: return
        channelListViewModel.setNotificationLevel(conversationId, level)
    }

    // ── Helpers ───────────────────────────────────────────────────────

    /** The connected node's id (where live CRUD targets), or null offline. */
    private fun targetNodeId(): String? =
        nodeManager.slots.value.firstOrNull { it.isConnected && it.node?.networkId == networkId }?.node?.id

    /**
     * Next free live (slot >= 100) row id on [nodeId].
     * Null when the node has no slot or doesn't support live channels.
     */
    private suspend fun liveSlotOn(nodeId: String): Int? {
        // Only the first slot whose node carries this id is consulted; a missing slot or a slot
        // without a node yields null.
        val slot = nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }
        val node = slot?.node ?: return null
        if (!nodeManager.supportsLiveChannels(node)) return null
        // Live ids start at 100 and are never capped, so a supported node always gets an answer:
        // used {100, 101, 103} gives 102.
        val used = channelAssignmentRepository.getForNode(nodeId).map { it.slotIndex }.toSet()
        // First free live rowId; the range is open-ended.
        return generateSequence(100) { it + 1 }
            .first { it !in used }
    }

    /**
     * Next free DEVICE slot on [nodeId] for a channel of the given [protocol]:
     * nodes that watch channels use slots 1..63; otherwise meshtastic uses
     * slots 1..7, meshcore its group slots 0..maxGroupChannels-1 and APRS
     * the first free slot from 3 on. Null when exhausted/unknown.
     */
    private suspend fun freeSlotOn(nodeId: String, protocol: NodeProtocol): Int? {
        // Every assignment on the node counts as taken, whatever its protocol.
        val used = channelAssignmentRepository.getForNode(nodeId).map { it.slotIndex }.toSet()
        // A node that watches channels uses the 1..63 range for every protocol, ahead of the
        // per-protocol rules. For example, used {1, 2} gives 3, and a full range gives null.
        return if (nodeManager.watchesChannels(nodeId)) {
            (1 until 64).firstOrNull { it !in used }
        } else when (protocol) {
            // Used {1..7} leaves no slot, so this gives null.
            NodeProtocol.MESHTASTIC -> (1 until 8).firstOrNull { it !in used }
            NodeProtocol.MESHCORE -> {
                // Without meshcore protocol info the result is null. A maxGroupChannels of 0 makes
                // the range empty and also gives null.
                val mc = nodeManager.getProtocol(nodeId)?.meshcore ?: return null
                (0 until mc.maxGroupChannels).firstOrNull { it !in used }
            }
            // The sequence is open-ended, so APRS never gets null: used {3, 4} gives 5.
            NodeProtocol.APRS -> generateSequence(3) { it + 1 }.first { it !in used }
        }
    }

    /**
     * Swap [oldChannelId] for [newChannelId] in the network display order.
     * No-op when the order doesn't change.
     */
    private suspend fun replaceInOrder(oldChannelId: String, newChannelId: String) {
        // The key is built from networkId, so each network keeps its own order.
        val key = chat.ramble.domain.repository.AppStateKeys.channelOrder(networkId)
        val current =
            chat.ramble.domain.model.ChannelOrder
                .decode(appStateRepository.get(key))
        val updated =
            chat.ramble.domain.model.ChannelOrder
                .replace(current, oldChannelId, newChannelId)
        // The store is skipped when replacing leaves the order equal, for example when
        // oldChannelId was never in it.
        if (updated == current) return
        appStateRepository.set(
            key,
            chat.ramble.domain.model.ChannelOrder
                .encode(updated),
        )
    }

    /**
     * Drop [channelId] from the network display order.
     * No-op when it never held a place.
     */
    private suspend fun removeFromOrder(channelId: String) {
        val key = chat.ramble.domain.repository.AppStateKeys.channelOrder(networkId)
        val current =
            chat.ramble.domain.model.ChannelOrder
                .decode(appStateRepository.get(key))
        // If the channel is absent, nothing is written back.
        if (channelId !in current) return
        appStateRepository.set(
            key,
            chat.ramble.domain.model.ChannelOrder
                .encode(current - channelId),
        )
    }

    companion object
}
