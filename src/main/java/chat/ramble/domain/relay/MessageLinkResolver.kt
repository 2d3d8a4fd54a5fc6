/*
 * Maps a parsed message link to a stored message, and builds a link from a message. resolve checks
 * the hit cache, then a recent miss, and only then runs lookup on the default dispatcher. lookup
 * narrows channels and networks by the link before searching messages per protocol. The two cache
 * maps are mutable state that only resolve writes.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.util.MessageLinkRef
import chat.ramble.util.MessageLinks
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a [MessageLinkRef] against the messages already stored on this
 * device — a link is a coordinate, not a stored record, so unknown is the normal
 * outcome when the message came from another device.
 *
 * MeshCore has no on-wire packet id, so this scans recent messages per matched
 * channel and compares the ids they're given locally.
 */
class MessageLinkResolver(
    private val channelRepository: ChannelRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val networkRepository: NetworkRepository,
    private val messageRepository: MessageRepository,
) {
    // Successful resolutions are cached. Misses are cached too, but only
    // briefly, so a message that arrives a moment later still resolves. Both
    // maps are bounded; the oldest entry is evicted first.
    private val hits = LinkedHashMap<String, Message>()
    /**
     * Keyed by link URL, holding when the miss was recorded; insertion order doubles as age for
     * eviction.
     */
    private val misses = LinkedHashMap<String, Long>()

    /**
     * Reads only the hit cache, so null here means not cached, not that the link fails to resolve.
     */
    fun cached(ref: MessageLinkRef): Message? = hits[ref.url]

    /** Builds the link for [message], or null when its channel or network is unknown. */
    suspend fun linkFor(message: Message): String? = withContext(Dispatchers.Default) {
        // The message's channelId names a network channel, whose ids lead to the channel and
        // network the link encodes; any absent record yields null.
        val channelId = message.channelId ?: return@withContext null
        val networkChannel = networkChannelRepository.getById(channelId) ?: return@withContext null
        val channel = channelRepository.getById(networkChannel.channelId) ?: return@withContext null
        val network = networkRepository.getById(networkChannel.networkId) ?: return@withContext null
        MessageLinks.build(channel, network, message)
    }

    suspend fun resolve(ref: MessageLinkRef): Message? {
        cached(ref)?.let { return it }
        val now = currentTimeMs()
        // A recent miss short-circuits: recorded at 1000 ms, a retry at 20000 ms returns null
        // unscanned, while one at 31000 ms rescans.
        misses[ref.url]?.let { if (now - it < MISS_TTL_MS) return null }
        val found = withContext(Dispatchers.Default) { lookup(ref) }
        if (found == null) {
            // Removing before reinserting moves the key to the end of the insertion-ordered map,
            // so a repeated miss refreshes its age.
            misses.remove(ref.url)
            misses[ref.url] = now
            // Past MAX_KEPT entries the first key, the oldest insertion, is dropped, holding the
            // map at 200.
            if (misses.size > MAX_KEPT) misses.remove(misses.keys.first())
        } else {
            misses.remove(ref.url)
            hits[ref.url] = found
            if (hits.size > MAX_KEPT) hits.remove(hits.keys.first())
        }
        return found
    }

    private suspend fun lookup(ref: MessageLinkRef): Message? {
        val channels = channelRepository.getAll()
        val matchedChannels = channels.filter { MessageLinks.channelMatches(it, ref) }
        // With no matching channel, networks and messages are never read.
        if (matchedChannels.isEmpty()) return null

        val networksById = networkRepository.getAll().associateBy { it.id }
        val networkChannels = networkChannelRepository.getAll()
        // Keeps network channels whose channel matched and whose network exists and matches the
        // link.
        val candidates = networkChannels.filter { nc ->
            matchedChannels.firstOrNull { it.id == nc.channelId } ?: return@filter false
            val network = networksById[nc.networkId] ?: return@filter false
            MessageLinks.networkMatches(network, ref)
        }

        for (nc in candidates) {
            // Candidates come only from matched channels, so first always finds one; the first
            // message found wins, and other protocols are skipped.
            when (matchedChannels.first { it.id == nc.channelId }.protocol) {
                // Meshtastic: look the message up by its packet id in decimal.
                NodeProtocol.MESHTASTIC -> {
                    // The link carries the id in hex, so "1a" parses to 26 and is looked up as
                    // "26"; a non-hex id skips this candidate.
                    val id = ref.packetId.toLongOrNull(16) ?: continue
                    messageRepository.findTwinInConversation(nc.id, id.toString())?.let { return it }
                }
                // No on-wire id: compare the ids assigned locally across the
                // channel's recent messages.
                NodeProtocol.MESHCORE ->
                    messageRepository.recentForChannel(nc.id, MESHCORE_LOOKBACK)
                        .firstOrNull { MessageLinks.packetIdOf(NodeProtocol.MESHCORE, it) == ref.packetId }
                        ?.let { return it }
                else -> {}
            }
        }
        return null
    }

    private companion object {
        /** How far back MeshCore resolution looks per channel. */
        const val MESHCORE_LOOKBACK = 5000

        /** Size bound for the resolution caches. */
        const val MAX_KEPT = 200

        /** How long a miss is remembered before the store is re-scanned. */
        const val MISS_TTL_MS = 30_000L
    }
}
