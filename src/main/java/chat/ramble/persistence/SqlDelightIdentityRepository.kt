/*
 * Stores and reads identities, mapping each row to an Identity. The protocol is kept as the enum's
 * name string and matched back by name when read. observeAll re-emits whenever the identity query
 * is notified of a change, while the other reads run once.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.IdentityEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.IdentityRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Implementation of [IdentityRepository] using SQLDelight.
 */
class SqlDelightIdentityRepository(
    private val db: RambleDatabase
) : IdentityRepository {
    
    /**
     * There is no distinctUntilChanged here, so every change notification produces a freshly
     * mapped list, even when it is equal to the previous one.
     */
    override fun observeAll(): Flow<List<Identity>> =
        db.identityQueries.selectAll().asFlow()
            .mapToList(Dispatchers.Default)
            .map { entities -> entities.map { it.toIdentity() } }
    
    override suspend fun getAll(): List<Identity> =
        db.identityQueries.selectAll().executeAsList().map { it.toIdentity() }
    
    override suspend fun getById(id: String): Identity? =
        db.identityQueries.selectById(id).executeAsOneOrNull()?.toIdentity()
    
    /**
     * The match needs both the key bytes and the protocol name. The same key stored under another
     * protocol does not match. executeAsOneOrNull returns null when no row matches.
     */
    override suspend fun getByPrivateKey(privateKey: ByteArray, protocol: NodeProtocol): Identity? =
        db.identityQueries.selectByPrivateKey(privateKey, protocol.name).executeAsOneOrNull()?.toIdentity()
    
    /**
     * This works the same way as getByPrivateKey but keys on the public key. If more than one row
     * matches, executeAsOneOrNull throws instead of choosing one.
     */
    override suspend fun getByPublicKey(publicKey: ByteArray, protocol: NodeProtocol): Identity? =
        db.identityQueries.selectByPublicKey(publicKey, protocol.name).executeAsOneOrNull()?.toIdentity()
    
    /**
     * protocol is written as its enum name, which is the string toIdentity looks up when the row
     * is read back.
     */
    override suspend fun upsert(identity: Identity) {
        db.identityQueries.upsert(
            id = identity.id,
            name = identity.name,
            shortName = identity.shortName,
            publicKey = identity.publicKey,
            privateKey = identity.privateKey,
            createdAtMs = identity.createdAtMs,
            updatedAtMs = identity.updatedAtMs,
            protocol = identity.protocol.name
        )
    }
    
    /**
     * This deletes by id only. Missing ids produce no error here.
     */
    override suspend fun delete(id: String) {
        db.identityQueries.delete(id)
    }
}

/**
 * Extension function to convert IdentityEntity to domain Identity model.
 */
fun IdentityEntity.toIdentity(): Identity = Identity(
    id = id,
    name = name,
    shortName = shortName,
    publicKey = publicKey,
    privateKey = privateKey,
    createdAtMs = createdAtMs,
    updatedAtMs = updatedAtMs,
    protocol = NodeProtocol.entries.find { it.name == protocol } ?: NodeProtocol.MESHTASTIC
)
