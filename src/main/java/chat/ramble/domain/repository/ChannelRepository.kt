/*
 * Stores channels per protocol, found by name and PSK bytes, and lets one channel be merged into
 * another and orphans be removed.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow

interface ChannelRepository {
    fun observeAll(): Flow<List<Channel>>
    fun observeByProtocol(protocol: NodeProtocol): Flow<List<Channel>>
    fun observeById(channelId: String): Flow<Channel?>
    suspend fun getAll(): List<Channel>
    suspend fun getById(channelId: String): Channel?
    suspend fun findOrCreate(protocol: NodeProtocol, name: String, psk: ByteArray?): Channel
    /**
     * Returns a list, so more than one unnamed channel can match the same network, protocol and
     * PSK.
     */
    suspend fun findUnnamedInNetwork(networkId: String, protocol: NodeProtocol, psk: ByteArray): List<Channel>
    suspend fun mergeInto(fromChannelId: String, toChannelId: String)
    suspend fun deleteOrphans()
    suspend fun repointNetworkConversation(networkId: String, fromChannelId: String, toChannelId: String): String
}
