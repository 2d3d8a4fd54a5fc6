/*
 * Keeps per-node connection slots and network bookkeeping in step with the repositories. It
 * reconnects nodes that another node displaced, moves a node to a network and tells its protocol
 * handlers, and re-pushes a network's radio settings to a Meshtastic device. The shared state is
 * the `_slots` flow, the `displacedByNode` map guarded by `mapsLock`, and `activeNodeLock`, which
 * serializes writes of the active-node key. A restore runs in a fixed order: write the active-node
 * key, clear the flag in the repository, update the slot, then connect.
 */
package chat.ramble.connection

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.util.Lock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The repositories, the slots and `mapsLock` are internal, so other code in this module can use
 * them directly.
 */
class NodeManager(
    internal val nodeRepository: NodeRepository,
    internal val appStateRepository: AppStateRepository,
    private val debugLog: DebugLogManager,
) {

 // Per-node connection slots
    internal val _slots = MutableStateFlow<List<ConnectionSlot>>(emptyList())
 // Tracks which nodes were displaced when a node was initiated, so those displaced nodes
 // can be reconnected later. Keyed by the initiated node's id; value is the set of
 // displaced node ids. Guarded by [mapsLock].
    private val displacedByNode = mutableMapOf<String, MutableSet<String>>()
 // Serializes writes of the per-network active node key.
    private val activeNodeLock = Mutex()
    internal val mapsLock = Lock()

    companion object

    /**
     * Restore the nodes that were displaced by [nodeId]. Each displaced node that is still
     * marked as explicitly disconnected, is not already active and whose network has no other
     * active node gets its explicit-disconnect flag cleared and is reconnected with [connectNode].
     */
    internal suspend fun restoreDisplacedBy(nodeId: String) {
        // The set is removed under the lock and the lock is released before any suspending call,
        // so it is never held across repository or connect work. Because the entry is removed,
        // each set is restored at most once, and a missing key returns early.
        mapsLock.lock()
        val displaced = try {
            displacedByNode.remove(nodeId)
        } finally {
            mapsLock.unlock()
        } ?: return

        // Each displaced id is checked on its own, so a `continue` skips only that node.
        for (displacedId in displaced) {
            val displacedNode = nodeRepository.getById(displacedId) ?: continue
 // Only nodes still marked as explicitly disconnected are restored.
            if (!displacedNode.userExplicitlyDisconnected) continue
 // The peer is already connected/connecting; nothing to restore.
            if (slotForNode(displacedId)?.state?.isActive == true) continue

            val displacedNetId = displacedNode.networkId
 // Leave the node alone if another node on its network is already active.
            if (displacedNetId != null) {
                // A slot blocks the restore only if it belongs to a different node on the same
                // network and is active. For example, B on network N is skipped when C's slot on N
                // is active, but not because of B's own slot. Nodes with no network skip this
                // check.
                val networkTaken = _slots.value.any { slot ->
                    slot.node?.id != displacedId &&
                        slot.node?.networkId == displacedNetId &&
                        slot.state.isActive
                }
                if (networkTaken) continue
            }

            debugLog.log(
                displacedId, displacedNode.shortName,
                DebugLogEntry.Direction.EVENT,
                "Reconnecting: the node that displaced it moved to its own network",
            )

 // Make this node the active node of its network again.
            if (displacedNetId != null) {
                activeNodeLock.withLock {
                    appStateRepository.set(
                        AppStateKeys.activeNode(displacedNetId),
                        displacedId,
                    )
                }
            }

 // Clear the explicit-disconnect flag before reconnecting.
            nodeRepository.setExplicitDisconnect(displacedId, false)

            // This keeps the in-memory slot in line with the repository. If the slot has no node,
            // it stays null.
            updateSlot(displacedId) { s ->
                s.copy(
                    node = s.node?.copy(userExplicitlyDisconnected = false),
                )
            }

            // `displacedNode` was read before the flag was cleared, so a corrected copy is passed.
            connectNode(displacedNode.copy(userExplicitlyDisconnected = false))
        }
    }

    /**
     * The repository is written first and the node re-read, so the slot gets the stored network id
     * and network. If the node or its slot is missing, the method returns before protocols are
     * notified or the single-connection rule runs.
     */
    suspend fun associateNetwork(nodeId: String, networkId: String?) {
        nodeRepository.updateNetworkId(nodeId, networkId)
        val node = nodeRepository.getById(nodeId) ?: return
        slotForNode(nodeId) ?: return
        updateSlot(nodeId) { s -> s.copy(node = s.node?.copy(networkId = node.networkId, network = node.network)) }
 // Notify protocols of network association change
        getProtocol(nodeId)?.let { proto ->
            proto.meshtastic?.onNetworkAssociated(node.networkId)
            proto.meshcore?.onNetworkAssociated(node.networkId)
            proto.aprs?.onNetworkAssociated(node.networkId)
        }
        // A null network only clears the association and enforces nothing.
        if (networkId != null) enforceSingleConnectionPerNetwork(nodeId)
    }
    /**
     * Re-push the network's radio settings to a connected **Meshtastic** node. Returns failure
     * if the node has no active Meshtastic protocol or the device's config could not be read.
     */
    private suspend fun applyNetworkMeshtastic(
        node: Node,
        network: Network,
        codingRate: Int?,
        txPower: Int?,
        role: Int?,
        onPhase: (ApplyNetworkPhase, Int) -> Unit,
    ): Result<Unit> {
        val protocol = getProtocol(node.id)
        val meshtasticProtocol = protocol?.meshtastic
        if (protocol == null || meshtasticProtocol == null) return Result.failure(IllegalStateException("Not connected"))
        onPhase(ApplyNetworkPhase.PROTOCOL_WRITE, 0)
        // Progress from the fetch is ignored. A null result becomes a failure.
        val configs = meshtasticProtocol.fetchFullConfig(false) { _, _ -> }
            ?: return Result.failure(IllegalStateException("Could not read cached config"))
        // A missing section falls back to an empty array as the base for the new LoRa section.
        val currentLoRa = configs.configs[5] ?: ByteArray(0)
        var lora = DeviceConfigSerializer.buildLoRaSection(currentLoRa, network)
 // Apply the caller's coding rate and tx power on top of the network's LoRa section.
        if (codingRate != null && txPower != null) {
            // The overrides apply only when both values are given. A single one is ignored.
            lora = DeviceConfigSerializer.buildLoRaRadioOverrides(lora, codingRate, txPower)
        }
        val existingDeviceConfig = configs.configs[0] ?: ByteArray(0)
        // A null role never counts as changed.
        val roleChanged = role != null && DeviceConfigSerializer.readDeviceRole(existingDeviceConfig) != role
        val needsNodeReboot = meshtasticProtocol.configWriteDropsLink(5) || roleChanged
        // Both writes go through one edit transaction, told whether the node needs a reboot.
        meshtasticProtocol.inEditTransaction(needsNodeReboot) {
            if (lora != null) {
                meshtasticProtocol.pushConfigForPreset(lora)
            }
            if (roleChanged) {
                val deviceSection = DeviceConfigSerializer.buildDeviceSection(existingDeviceConfig, role!!)
                meshtasticProtocol.pushConfigSection(configTag = 0, sectionData = deviceSection)
            }
        }
        // DONE is reported only after the transaction block returns.
        onPhase(ApplyNetworkPhase.DONE, 0)
        return Result.success(Unit)
    }
}
