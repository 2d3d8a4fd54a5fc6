/*
 * Applies a stored identity, meaning its private key and name, to a connected node over Meshtastic
 * or MeshCore, and keeps the local repositories in step. The Meshtastic path rebuilds the security
 * section and sets the owner name inside one edit transaction, then records the name on the stored
 * node. The MeshCore path imports the key only when needed, renames the node, and re-reads its
 * self info. It then either copies the live public key onto the identity or writes the identity's
 * names into the stored node and its slot. When the key write changes the node's hex id,
 * selfContactId maps the old and new hex ids to contact ids so that message references can be
 * moved.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshcore.MeshCoreIdentityOutcome
import chat.ramble.protocol.meshcore.meshCoreErrorText
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.util.currentTimeMs

class NodeManager(
    private val nodeRepository: NodeRepository,
    private val contactRepository: ContactRepository,
    private val identityRepository: IdentityRepository,
) {
    companion object

    /**
     * Writes the private key of [identity] into the connected Meshtastic node. The security
     * section is rebuilt from the cached one (or from nothing) and applied inside one edit
     * transaction.
     */
    private suspend fun applyMeshtasticIdentity(
        nodeId: String,
        node: Node,
        identity: Identity,
    ): Result<Unit> {
        val meshtastic = getProtocol(nodeId)?.meshtastic
            ?: return Result.failure(IllegalStateException("Not connected"))

        // A missing cached section is passed to the builder as an empty array rather than null.
        var security = meshtastic.cachedSecuritySection() ?: ByteArray(0)
        security = DeviceConfigSerializer.buildSecurityWithPrivateKey(security, identity.privateKey)
        meshtastic.inEditTransaction {
            meshtastic.writeSecurityConfig(security)
            meshtastic.setOwnerLongName(identity.name)
            // The stored node keeps its short name, role and hex id, and only its long name takes
            // the identity's name.
            nodeRepository.updateNodeInfo(nodeId, node.shortName, identity.name, node.role, node.hexId)
        }
        return Result.success(Unit)
    }

    /**
     * Writes [identity] into the connected MeshCore node: imports the private key unless the node
     * already holds it, renames the node if needed, then re-reads the node's self info. When the
     * node's id changed, contact references move from the old self contact to the new one.
     */
    private suspend fun applyMeshCoreIdentity(
        nodeId: String,
        node: Node,
        identity: Identity,
    ): Result<Unit> {
        val meshcore = getProtocol(nodeId)?.meshcore
            ?: return Result.failure(IllegalStateException("Not connected"))
        // A blank name is rejected before anything is written, so the node is left untouched.
        if (identity.name.isBlank()) {
            return Result.failure(IllegalStateException("A MeshCore identity needs a name"))
        }

        // The key is only imported when the node does not already own it.
        val liveKeyIsAlready = identity.publicKey != null &&
            meshcore.selfPublicKey()?.contentEquals(identity.publicKey) == true
        // This is read before any import so it can be compared with the hex id the node reports
        // afterwards.
        val hexIdBeforeApply = meshcore.selfHexId()
        var keyWritten = false
        if (!liveKeyIsAlready) {
            val key = meshcore.importPrivateKey(identity.privateKey)
            // Any import outcome other than Ok returns here, before any rename, so the node keeps
            // its old name.
            if (key !is MeshCoreIdentityOutcome.Ok) return Result.failure(
                IllegalStateException(importFailureMessage(key)),
            )
            keyWritten = true
        }

        // A failed rename after a successful key write gets its own message, because the node's
        // key has already changed.
        if (identity.name != meshcore.selfDeviceName()) {
            val name = meshcore.setAdvertName(identity.name)
            if (name !is MeshCoreIdentityOutcome.Ok) {
                val nameProblem = renameFailureMessage(name)
                return Result.failure(
                    IllegalStateException(
                        if (keyWritten) {
                            "The key was written but the node kept its old name: $nameProblem"
                        } else {
                            nameProblem
                        },
                    ),
                )
            }
        }

        val refreshed = meshcore.refreshSelfInfo()
        val liveKey = meshcore.selfPublicKey()

        // Store the node's live public key on the identity when it differs.
        if (refreshed && liveKey != null && identity.publicKey?.contentEquals(liveKey) != true) {
            identityRepository.upsert(identity.copy(publicKey = liveKey, updatedAt = currentTimeMs()))
        }

        if (!refreshed) {
            // Without fresh self info, the stored node and its slot take the identity's names.
            val shortName = meshCoreShortName(identity.name) ?: ""
            nodeRepository.updateNodeInfo(nodeId, shortName, identity.name, node.role, node.hexId)
            if (slotForNode(nodeId) != null) {
                updateSlot(nodeId) { slot ->
                    slot.copy(node = slot.node?.copy(shortName = shortName, longName = identity.name))
                }
            }
        }

        val hexIdAfterApply = meshcore.selfHexId()
        // References move only when a key was written and the node now reports a different,
        // non-empty hex id; an empty hex id before the apply maps to "<nodeId>:local".
        if (!keyWritten || hexIdAfterApply.isEmpty() || hexIdAfterApply == hexIdBeforeApply) {
            return Result.success(Unit)
        }
        val fromContactId = selfContactId(nodeId, hexIdBeforeApply, NodeProtocol.MESHCORE)
        val toContactId = selfContactId(nodeId, hexIdAfterApply, NodeProtocol.MESHCORE)
        // Both hex ids can resolve to the same contact id, and then nothing is renamed.
        if (fromContactId != toContactId) {
            contactRepository.renameContactReferences(fromContactId, toContactId)
        }
        return Result.success(Unit)
    }

    /**
     * The contact id the local node's own messages belong to: "<nodeId>:local" when [hexId] is
     * empty, otherwise the contact known by that hex id, or a provisional id built from it.
     */
    suspend fun selfContactId(nodeId: String, hexId: String, protocol: NodeProtocol): String =
        if (hexId.isEmpty()) {
            "$nodeId:local"
        } else {
            // An unknown hex id falls back to the provisional id.
            contactRepository.findIdByHex(hexId, protocol)
                ?: Contact.provisionalMeshtasticId(hexId)
        }

    /**
     * The checks run in order, so a Disabled outcome never reaches the key-rejection test, and a
     * rejection matched by isKeyRejection gets the reserved-prefix advice instead of an error
     * code.
     */
    private fun importFailureMessage(outcome: MeshCoreIdentityOutcome): String = when {
        outcome is MeshCoreIdentityOutcome.Disabled ->
            "This node's firmware was built without private-key import, so its identity can't be changed from the app."
        outcome.isKeyRejection() ->
            "The node rejected this key. About one generated key in 128 lands on a reserved public-key prefix — generate a new key for this identity and try again."
        outcome is MeshCoreIdentityOutcome.Rejected ->
            "The node refused the key: ${meshCoreErrorText(outcome.code?.wire ?: -1)}."
        else -> "The node did not answer."
    }

    /**
     * Returns lowercase phrases so they can follow the colon in the key-written message, and a
     * missing code is passed on as -1.
     */
    private fun renameFailureMessage(outcome: MeshCoreIdentityOutcome): String = when (outcome) {
        is MeshCoreIdentityOutcome.Disabled -> "this firmware does not support renaming"
        is MeshCoreIdentityOutcome.Rejected -> meshCoreErrorText(outcome.code?.wire ?: -1)
        else -> "the node did not answer"
    }

}
