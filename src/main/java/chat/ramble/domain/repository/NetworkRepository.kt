/*
 * Declares storage for radio networks: reads by id or protocol, upsert and delete, matching by
 * protocol and radio parameters, and per-network settings such as the public channel and resolved
 * frequency. transferReferences and mergeDuplicateNetworks act on everything that refers to a
 * network id, while setKeepSeparate stores a per-network flag. Networks still needing a frequency
 * are listed by selectNeedingFrequencyResolution and written back through setResolvedFrequency.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NetworkRadioParams
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow

interface NetworkRepository {
    fun observeAll(): Flow<List<Network>>

    fun observeForProtocol(protocol: NodeProtocol): Flow<List<Network>>

    suspend fun getAll(): List<Network>

    suspend fun getById(id: String): Network?

    suspend fun upsert(network: Network)

    suspend fun delete(id: String)

    /**
     * findMatching returns at most one network, or null, for a protocol and set of radio
     * parameters. findAllMatching returns every match for the same inputs.
     */
    suspend fun findMatching(
        protocol: NodeProtocol,
        params: NetworkRadioParams,
    ): Network?

    suspend fun findAllMatching(
        protocol: NodeProtocol,
        params: NetworkRadioParams,
    ): List<Network>

    suspend fun setKeepSeparate(
        networkId: String,
        keepSeparate: Boolean,
    )

    /** Persist the public channel name, PSK and slot index for [networkId]. */
    suspend fun setPublicChannel(
        networkId: String,
        publicChannelName: String,
        publicChannelPsk: ByteArray?,
        publicChannelSlotIndex: Int,
    )

    /** Update [Network.publicChannelSlotIndex]. */
    suspend fun setPublicChannelSlotIndex(
        networkId: String,
        publicChannelSlotIndex: Int,
    )

    /** Write back a resolved frequency. */
    suspend fun setResolvedFrequency(
        networkId: String,
        frequencyHz: Long,
    )

    /** Networks whose frequency still needs resolving. */
    suspend fun selectNeedingFrequencyResolution(): List<Network>

    /** Re-point every reference to [fromId] at [toId]. */
    suspend fun transferReferences(
        fromId: String,
        toId: String,
    )

    /**
     * Merge duplicate networks. [pickCanonical] is invoked per duplicate
     * group and returns the network to keep.
     */
    suspend fun mergeDuplicateNetworks(pickCanonical: (List<Network>) -> Network)
}
