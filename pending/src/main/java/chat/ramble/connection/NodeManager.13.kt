/*
 * Carries out node-level actions that involve both a live protocol link and the app's stored data.
 * These actions are saving a MeshCore node's private key into the identity library, settling
 * identity conflicts, toggling Meshtastic's MQTT flag and wiping the own position. Each action
 * first looks up the node in the node repository, or the protocol link for the node id. When
 * either is absent, it returns a failed Result with a readable message. Writes to the node go
 * through the Meshtastic edit transaction. App-side changes go to the node, contact and identity
 * repositories and to the live slot.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshcore.MeshCoreIdentityOutcome
import chat.ramble.protocol.meshcore.meshCoreErrorText
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid

class NodeManager(
    private val nodeRepository: NodeRepository,
    private val contactRepository: ContactRepository,
    private val identityRepository: IdentityRepository,
    private val identityReconciler: IdentityReconciler,
) {
    companion object

    /**
     * MeshCore: pull the node's private key off the node and store it in the
     * app's identity library — updating the entry that already holds this
     * private key, or creating a new one.
     */
    suspend fun saveNodeIdentityToLibrary(nodeId: String): Result<Identity> {
        // The node lookup and protocol check come before the link is asked anything, so a missing
        // node or a Meshtastic node fails without any radio traffic.
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("Node not found"))
        if (node.protocol != NodeProtocol.MESHCORE)
            return Result.failure(IllegalStateException("Saving a node's key is MeshCore-only"))
        val protocol = getProtocol(nodeId)?.meshcore
            ?: return Result.failure(IllegalStateException("Not connected"))
        // Only an Ok outcome carries a key. Disabled, Rejected and any other outcome each map to
        // their own failure message. A Rejected outcome without a code passes -1 to the error-text
        // lookup.
        val outcome = protocol.exportPrivateKey()
        val privateKey =
            (outcome as? MeshCoreIdentityOutcome.Ok)?.privateKey
                ?: return Result.failure(IllegalStateException(
                    when (outcome) {
                        is MeshCoreIdentityOutcome.Disabled ->
                            "This node's firmware was built without private-key export, so its " +
                                "key can't be saved."
                        is MeshCoreIdentityOutcome.Rejected ->
                            "The node refused: ${meshCoreErrorText(outcome.code?.wire ?: -1)}."
                        else -> "The node did not answer."
                    },
                ))

        val now = currentTimeMs()
        val publicKey = protocol.selfPublicKey()
        val deviceName = protocol.selfDeviceName()
        // Matching on the private key rather than an id means saving the same node twice updates
        // one library entry instead of adding a duplicate.
        val existing = identityRepository.getByPrivateKey(privateKey, NodeProtocol.MESHCORE)
        // On update, a blank device name or a null public key keeps the stored value, so an
        // incomplete reply never erases known data. For example, a blank name with a fresh public
        // key changes only the key and the update time.
        val identity = existing
            ?.copy(
                name = deviceName.ifBlank { null } ?: existing.name,
                publicKey = publicKey ?: existing.publicKey,
                updatedAt = now,
            )
            ?: Identity(
                id = generateUuid(),
                name = deviceName,
                "",
                publicKey = publicKey,
                privateKey = privateKey,
                createdAt = now,
                updatedAt = now,
                protocol = NodeProtocol.MESHCORE,
            )
        identityRepository.upsert(identity)
        return Result.success(identity)
    }

    /**
     * Resolves an identity conflict by keeping the stored identity and
     * applying it back to the node.
     */
    suspend fun resolveIdentityConflictKeepStored(conflict: IdentityConflict): Result<Unit> {
        // The reconciler runs first, then the stored identity is pushed to the node. The caller
        // sees only the result of the apply step.
        identityReconciler.resolveKeepStored(conflict)
        return applyIdentity(conflict.nodeId, conflict.existing.id)
    }

    /** Resolves an identity conflict by keeping the node's current keys. */
    suspend fun resolveIdentityConflictOverwrite(conflict: IdentityConflict) {
        // Unlike the keep-stored path, nothing is written to the node here.
        identityReconciler.resolveOverwrite(conflict)
    }

    // ─── Channel messages to MQTT (Meshtastic) ───────────────────────────────

    /**
     * Sets `LoRaConfig.okToMqtt` read-modify-write, starting from the node's
     * cached LoRa section. A no-op when the flag already matches; fails when
     * the node isn't connected over Meshtastic or its LoRa config hasn't been
     * read yet.
     */
    suspend fun applyOkToMqtt(nodeId: String, enabled: Boolean): Result<Unit> {
        val protocol = getProtocol(nodeId)?.meshtastic
            ?: return Result.failure(IllegalStateException("Not connected"))
        val lora = protocol.cachedLoraSection()
            ?: return Result.failure(
                IllegalStateException("The node's LoRa config hasn't been read yet"),
            )
        // Returning early avoids a config write, and with it a possible link drop, when the flag
        // already holds the wanted value.
        if (DeviceConfigSerializer.readLoRaOkToMqtt(lora) == enabled) return Result.success(Unit)

        // The new section is built from the cached one, so every other LoRa field is written back
        // unchanged.
        val serialized = DeviceConfigSerializer.buildLoRaOkToMqtt(lora, enabled)
        // The protocol decides whether this config write drops the link.
        protocol.inEditTransaction(protocol.configWriteDropsLink(5)) {
            protocol.writeConfig(serialized)
        }
        return Result.success(Unit)
    }

    /**
     * Runs [block] inside [nodeId]'s Meshtastic edit transaction when it has
     * a Meshtastic link. Nodes without one (or not connected) just run the
     * block.
     */
    suspend fun <T> inEditTransaction(
        nodeId: String,
        dropsLink: Boolean = true,
        block: suspend () -> T,
    ): T {
        // Without a Meshtastic link the block runs directly, so callers can wrap edits the same
        // way for every protocol.
        val protocol = getProtocol(nodeId)?.meshtastic ?: return block()
        return protocol.inEditTransaction(dropsLink, block)
    }

    /**
     * Wipes the own position — the node's fixed position (when connected over
     * Meshtastic) and this app's stored copies of it.
     */
    suspend fun forgetOwnPosition(nodeId: String): Result<Unit> {
        val node = nodeRepository.getById(nodeId)
            ?: return Result.failure(IllegalStateException("Node not found"))
        // The node-side removal is attempted only when a Meshtastic link exists. The local wipe
        // runs either way, so an offline node still loses the app's stored copies.
        getProtocol(nodeId)?.meshtastic?.removeFixedPosition()
        forgetOwnPositionLocally(node)
        return Result.success(Unit)
    }

    /**
     * App-side part of a position wipe: the node's stored fixed position, the
     * positions of saved contacts with the node's hex id and protocol, and the
     * position held by the live slot's node.
     */
    internal suspend fun forgetOwnPositionLocally(node: Node) {
        nodeRepository.clearFixedPosition(node.id)
        if (node.hexId.isNotEmpty()) {
            // Contacts are matched by hex id and then by protocol, so a contact with the same hex
            // id on the other protocol keeps its position.
            contactRepository.getByHex(node.hexId)
                .filter { it.protocol == node.protocol }
                .forEach { contactRepository.clearPosition(it.id) }
        }
        // The live slot's node copy also loses latitude, longitude and altitude, so the wiped
        // position is not still held in memory. A slot with no node stays null.
        updateSlot(node.id) {
            it.copy(node = it.node?.copy(latitude = null, longitude = null, altitude = null))
        }
    }

}
