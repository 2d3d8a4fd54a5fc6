/*
 * Coordinates node settings changes by loading nodes and identities from repositories, then
 * writing to the connected node over its Meshtastic, MeshCore or APRS path. Each public method
 * returns a Result, and precondition failures come back as IllegalStateException failures rather
 * than thrown errors. Live protocol handles come from getProtocol by node id, and connection-slot
 * state is changed through slotForNode and updateSlot. Identity application runs without
 * cancellation so that it finishes once it has started.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class NodeManager(
    private val nodeRepository: NodeRepository,
    private val identityRepository: IdentityRepository,
    private val aprsIdentities: AprsIdentities
) {
    companion object

    /**
     * Records that the radio takeover was acknowledged for [nodeId] and, if the node has a
     * connection slot, marks the slot's node the same way.
     */
    suspend fun acknowledgeRadioTakeover(nodeId: String) {
        nodeRepository.setRadioTakeoverAcknowledged(nodeId, true)
        // The repository flag is always written first; the slot copy is only updated when the node
        // currently has a slot.
        if (slotForNode(nodeId) == null) return
        updateSlot(nodeId) { s ->
            s.copy(node = s.node?.copy(radioTakeoverAcknowledged = true))
        }
    }

    private suspend fun applyNetworkMeshCore(
        node: Node,
        network: Network,
        codingRate: Int?,
        txPowerDbm: Int?,
        onPhase: (ApplyNetworkPhase, Int) -> Unit,
    ): Result<Unit> {
        // Without a connected MeshCore handle this fails before any phase is reported, so onPhase
        // is never called.
        val mc = getProtocol(node.id)?.meshcore
            ?: return Result.failure(IllegalStateException("Not connected"))
        onPhase(ApplyNetworkPhase.PROTOCOL_WRITE, 0)
        // Requested coding rate, else the node's recorded one, else 5.
        val cr = codingRate ?: node.codingRate ?: 5
        mc.applyRadio(network, cr, txPowerDbm)
        // The network association is recorded only after applyRadio returns; if applyRadio throws,
        // the exception propagates and no association or DONE phase follows.
        associateNetwork(node.id, network.id)
        onPhase(ApplyNetworkPhase.DONE, 0)
        return Result.success(Unit)
    }

    /**
     * Writes the coding rate and TX power (and optionally the device role) to the node over its
     * protocol. On Meshtastic the result tells whether anything was changed.
     */
    suspend fun applyRadioOverrides(
        nodeId: String,
        codingRate: Int,
        txPower: Int,
        role: Int? = null,
    ): Result<Boolean> {
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("Node not found"))
        return when (node.protocol) {
            // APRS has no radio settings to write here, so nothing is sent and the result reports
            // no change.
            NodeProtocol.APRS -> Result.success(false)
            NodeProtocol.MESHTASTIC -> {
                val mp = getProtocol(nodeId)?.meshtastic
                    ?: return Result.failure(IllegalStateException("Not connected"))
                // Reads the cached configuration with a no-op progress callback; a null result
                // fails before any write.
                val cached = mp.fetchFullConfig(false) { _, _ -> }
                    ?: return Result.failure(IllegalStateException("Could not read cached config"))
                // An absent first config entry becomes an empty array, which both the role read
                // and the merges then receive.
                val raw = cached.configs[0] ?: ByteArray(0)
                // A null role never counts as a change.
                val roleChanged = role != null && DeviceConfigSerializer.readDeviceRole(raw) != role
                // A missing recorded TX power compares as 0, so a node with null txPower and a
                // request of 0 is treated as unchanged.
                val radioChanged = codingRate != node.codingRate || txPower != (node.txPower ?: 0)
                // True only when both the radio settings and the role change in this call.
                val rebooting = radioChanged && roleChanged
                mp.inEditTransaction(rebooting) {
                    if (radioChanged) {
                        // Both merges start from the same raw bytes, so the role write is built
                        // from the original config, not from the radio-merged one.
                        val merged = DeviceConfigSerializer.mergeRadioOverrides(raw, codingRate, txPower)
                        mp.applyDeviceConfig(merged)
                    }
                    if (roleChanged) {
                        mp.applyDeviceConfig(DeviceConfigSerializer.mergeRole(raw, role))
                    }
                }
                Result.success(radioChanged || roleChanged)
            }
            NodeProtocol.MESHCORE -> {
                val mc = getProtocol(nodeId)?.meshcore
                    ?: return Result.failure(IllegalStateException("Not connected"))
                // Bandwidth, spread factor and frequency are checked in that order, and each must
                // be positive; a null or 0 value fails before anything is sent.
                val bandwidth = node.bandwidth?.takeIf { it > 0 }
                    ?: return Result.failure(IllegalStateException("Missing current bandwidth"))
                val spreadFactor = node.spreadFactor?.takeIf { it > 0 }
                    ?: return Result.failure(IllegalStateException("Missing current spread factor"))
                val frequency = node.frequency?.takeIf { it > 0 }
                    ?: return Result.failure(IllegalStateException("Missing current frequency"))
                mc.applyRadioOverrides(bandwidth, spreadFactor, frequency, codingRate, txPower)
                // MeshCore always reports false here, even after the overrides were sent.
                Result.success(false)
            }
        }
    }

    /** Applies [identityId] to [nodeId] without letting cancellation interrupt it. */
    suspend fun applyIdentity(nodeId: String, identityId: String): Result<Unit> {
        // Once started, the lookup, checks and write run to completion even if the calling
        // coroutine is cancelled.
        return withContext(NonCancellable) {
            applyIdentityUncancelled(nodeId, identityId)
        }
    }

    private suspend fun applyIdentityUncancelled(nodeId: String, identityId: String): Result<Unit> {
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("Node not found"))
        val identity = identityRepository.getById(identityId)
            ?: return Result.failure(IllegalStateException("Identity not found"))
        // A protocol mismatch fails with the identity's lowercased protocol name; for example,
        // MESHCORE is shown as "meshcore".
        if (identity.protocol != node.protocol) {
            return Result.failure(
                IllegalStateException(
                    "That identity is for ${identity.protocol.name.lowercase()} nodes"
                )
            )
        }
        when (node.protocol) {
            NodeProtocol.MESHTASTIC -> return applyMeshtasticIdentity(nodeId, node, identity)
            NodeProtocol.MESHCORE -> return applyMeshCoreIdentity(nodeId, node, identity)
            NodeProtocol.APRS -> {
                // The identity becomes the active one of the TNC's APRS network.
                val networkId = node.networkId ?: return Result.failure(
                    IllegalStateException("Add this TNC to an APRS network first.")
                )
                // The APRS identity is set on the network, so it applies to every node that shares
                // that networkId.
                aprsIdentities.setActive(networkId, identity.id)
            }
        }
        return Result.success(Unit)
    }

}
