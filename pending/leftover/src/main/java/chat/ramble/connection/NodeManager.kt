/*
 * Applies identities, device config changes and a fixed position to a mesh node through the active
 * protocol, then copies the result into the node repository and the node's connection slot. Each
 * operation writes to the device first, then the repository, then the in-memory slot node, which
 * is patched only when `slotForNode` finds a slot. Identity application runs in a `NonCancellable`
 * context and reports problems as a `Result` rather than throwing. Any exception other than
 * cancellation becomes a failed `Result`.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodePlatform
import chat.ramble.protocol.bitchat.BitChatProtocol
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer.SectionChange
import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class NodeManager {

    /**
     * Sends each change in list order, dispatching on its subtype, and waits 100 ms after every
     * change, including the last. Three changes therefore add at least 300 ms of delay, and an
     * empty list returns at once.
     */
    private suspend fun applyDeviceConfig(
        changes: List<SectionChange>,
        protocol: MeshtasticProtocol
    ) {
        for (change in changes) {
            when (change) {
                is SectionChange.Config ->
                    protocol.applyConfigSection(change.configType, change.sectionBytes)
                is SectionChange.ModuleConfig ->
                    protocol.applyModuleConfigSection(change.moduleType, change.sectionBytes)
                is SectionChange.Channel ->
                    protocol.sendSetChannel(change.index, change.name, change.psk)
            }
            delay(100)
        }
    }

    private suspend fun applyFixedPosition(
        protocol: MeshtasticProtocol,
        newSection: ByteArray,
        latitudeE7: Int,
        longitudeE7: Int,
        altitudeMeters: Int,
        nodeId: String
    ) {
        // The order is section 1, then the fixed coordinates, then the repository flag and
        // coordinates. The repository is updated only after both device calls return without
        // throwing.
        protocol.applyConfigSection(1, newSection)
        protocol.sendSetFixedPosition(latitudeE7, longitudeE7, altitudeMeters)
        nodeRepository.setPhoneProvidesPosition(nodeId, false)
        nodeRepository.setFixedPosition(nodeId, latitudeE7, longitudeE7, altitudeMeters)
        val slot = slotForNode(nodeId)
        if (slot != null) {
            // A slot whose node is null keeps a null node. Only an existing node gets the new
            // coordinates and `phoneProvidesPosition` set to false.
            updateSlot(nodeId) { current: ConnectionSlot ->
                val node = current.node
                current.copy(
                    node = if (node != null) {
                        node.copy(
                            phoneProvidesPosition = false,
                            latitudeE7 = latitudeE7,
                            longitudeE7 = longitudeE7,
                            fixedAltitudeMeters = altitudeMeters
                        )
                    } else {
                        node
                    }
                )
            }
        }
    }

    // Runs to completion even if the caller is cancelled
    suspend fun applyIdentity(nodeId: String, identityId: String): Result<Unit> =
        withContext(NonCancellable) {
            applyIdentityUncancelled(nodeId, identityId)
        }

    /**
     * Preconditions are checked in a fixed order, and the first that fails decides the message:
     * identity repository, node repository, identity lookup, node lookup. For example, a missing
     * node repository is reported even if the identity id is also unknown.
     */
    private suspend fun applyIdentityUncancelled(nodeId: String, identityId: String): Result<Unit> {
        return try {
            val ir = identityRepository
            if (ir == null) {
                return run {
                    val value = Result.failure<Unit>(IllegalStateException("Identity not available"))
                    value
                }
            }
            val rep = nodeRepository
            if (rep == null) {
                return run {
                    val value = Result.failure<Unit>(IllegalStateException("Node not available"))
                    value
                }
            }
            val identity = ir.getById(identityId)
            if (identity == null) {
                return run {
                    val value = Result.failure<Unit>(IllegalStateException("Identity not found"))
                    value
                }
            }
            val node = rep.getNode(nodeId)
            if (node == null) {
                return run {
                    val value = Result.failure<Unit>(IllegalStateException("Node not found"))
                    value
                }
            }
            // Read once, so the type check and every later call use the same protocol instance.
            val protocol = activeProtocol
            when (node.platform) {
                NodePlatform.MESHTASTIC ->
                    if (protocol is MeshtasticProtocol) {
                        // While `wyseModeState` is set, the identity is rejected before any
                        // section is built or sent.
                        if (currentState.wyseModeState != null) {
                            return run {
                                val value = Result.failure<Unit>(
                                    IllegalStateException(
                                        "Cannot update identity during active Wyse session"
                                    )
                                )
                                value
                            }
                        }
                        // Passing null for `debugLogApiEnabled` lets the encoder decide that
                        // field. The other fields come straight from the stored identity.
                        val newSection = configEncoder.buildSecuritySection(
                            privateKey = identity.privateKey,
                            publicKey = identity.publicKey,
                            adminKey = identity.adminPublicKey,
                            isAdmin = identity.isAdmin,
                            debugLogApiEnabled = null
                        )
                        applyMeshtasticIdentity(protocol, newSection, identity, nodeId, node)
                        Result.success(Unit)
                    } else {
                        Result.failure(IllegalStateException("Meshtastic protocol not available"))
                    }
                NodePlatform.BITCHAT ->
                    if (protocol is BitChatProtocol) {
                        // Only the long name is compared. Renaming "Ann" to "Bob" sets `changed`
                        // and triggers an announce. A change to the short name alone does not.
                        val changed = identity.name != node.longName
                        protocol.setLocalIdentity(identity.id, identity.name, identity.shortName)
                        if (changed) {
                            protocol.broadcastAnnounce()
                        }
                        // With both names unchanged and no slot, the call succeeds without
                        // touching the repository.
                        if (!changed && identity.shortName == node.shortName && slotForNode(nodeId) == null) {
                            Result.success(Unit)
                        } else {
                            rep.updateNodeInfo(nodeId, identity.shortName, identity.name, node.role, node.hexId)
                            // The slot is looked up again here rather than reusing the earlier
                            // result.
                            if (slotForNode(nodeId) != null) {
                                updateSlot(nodeId) { current: ConnectionSlot ->
                                    current.copy(
                                        node = current.node?.copy(
                                            shortName = identity.shortName, longName = identity.name
                                        )
                                    )
                                }
                            }
                            Result.success(Unit)
                        }
                    } else {
                        Result.failure(IllegalStateException("Protocol not active for this node"))
                    }
                else -> Result.failure(IllegalStateException("Identity is not supported for node platform"))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not wrapped into a failed `Result` like other
            // exceptions.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Requires a `MeshtasticProtocol` and a section already built from the identity.
     */
    private suspend fun applyMeshtasticIdentity(
        protocol: MeshtasticProtocol,
        newSection: ByteArray,
        identity: Identity,
        nodeId: String,
        node: Node
    ) {
        // Section 7 is written before the owner names. A throw here leaves the owner, repository
        // and slot unchanged.
        protocol.applyConfigSection(7, newSection)
        protocol.setOwner(identity.name, identity.shortName)
        // The node's existing role and hex id are passed back unchanged, so only the names differ
        // in the repository record.
        nodeRepository.updateNodeInfo(nodeId, identity.shortName, identity.name, node.role, node.hexId)
        if (slotForNode(nodeId) != null) {
            updateSlot(nodeId) { current: ConnectionSlot ->
                val slotNode = current.node
                current.copy(
                    node = slotNode?.copy(
                        shortName = identity.shortName, longName = identity.name
                    )
                )
            }
        }
    }
}
