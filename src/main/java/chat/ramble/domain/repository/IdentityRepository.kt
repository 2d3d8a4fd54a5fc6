/*
 * Declares lookup and storage for the user's own identities. An identity can be found by id, or by
 * raw private or public key bytes; each key lookup also takes the protocol the key belongs to.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow

/**
 * Access to locally-owned [Identity] rows — the user's own public/private keys
 * per protocol.
 */
interface IdentityRepository {
    suspend fun getAll(): List<Identity>

    /**
     * Returns null when no identity has this id.
     */
    suspend fun getById(id: String): Identity?

    suspend fun getByPrivateKey(
        privateKey: ByteArray,
        protocol: NodeProtocol,
    ): Identity?

    suspend fun getByPublicKey(
        publicKey: ByteArray,
        protocol: NodeProtocol,
    ): Identity?

    fun observeAll(): Flow<List<Identity>>

    suspend fun upsert(identity: Identity)

    /** Delete an identity row. */
    suspend fun delete(id: String)
}
