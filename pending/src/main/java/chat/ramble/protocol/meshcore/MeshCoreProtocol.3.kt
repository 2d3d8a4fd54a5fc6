/*
 * Tracks MeshCore connection state and decides which flood scope (region) outgoing traffic uses.
 * Channel slot indexes map to channel secrets, which become conversation keys through the channel
 * repository. Flood and direct sends pick a region and set it on the node with control frames,
 * skipping the frame when the requested region has not changed. Heard packets are matched to a
 * region name by their transport code. Firmware version gates the scope and path-hash features.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.MeshCoreScope
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.repository.NetworkChannelRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val networkChannelRepository: NetworkChannelRepository,
    private val dmRegion: suspend (senderHex: String) -> String?,
) {

    private companion object

    internal val framer = MeshCoreFramer()

    internal val stateMutex = Mutex()

    private val _pathHashMode = MutableStateFlow(0)

    private val _defaultScopeName = MutableStateFlow<String?>(null)
    private val _defaultScopeKnown = MutableStateFlow(false)
    private val _firmwareVerCode = MutableStateFlow(0)

    /**
     * conversationKeyForSlot returns null until this is set.
     */
    @Volatile private var cachedNetworkId: String? = null

    /**
     * Maps a channel slot index to that channel's secret hex.
     */
    internal val channelIndexToId = HashMap<Int, String>()

    /**
     * Conversation keys already passed to findOrCreate, so the repository is called at most once
     * per key for this instance.
     */
    private val knownConversationKeys = HashSet<String>()

    @Volatile internal var knownRegionNames: List<String> = emptyList()

    private suspend fun conversationKeyForSlot(slotIndex: Int): String? {
        val secretHex = channelIndexToId[slotIndex] ?: return null
        val networkId = cachedNetworkId ?: return null
        val conversationKey = NetworkChannel.idFor(networkId, secretHex)
        if (conversationKey !in knownConversationKeys) {
            networkChannelRepository.findOrCreate(networkId, secretHex)
            knownConversationKeys.add(conversationKey)
        }
        return conversationKey
    }

    private data class AppliedScope(
        val region: String?,
    )

    private var lastAppliedScope: AppliedScope? = null

    private suspend fun applyFloodScope(conversationKey: String?): String? {
        // Below v8 no scope applies, so the repository is not read either.
        if (_firmwareVerCode.value < 8) return null
        val conversation = conversationKey?.let { networkChannelRepository.getById(it)?.meshcoreRegion }
        return applyRegionScope(conversation)
    }

    private suspend fun applyDmScope(contactId: String): String? =
        applyRegionScope(dmRegionFor(contactId))

    private suspend fun dmRegionFor(contactId: String): String? =
        try {
            dmRegion(contactId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    private fun effectiveScope(region: String?): String? {
        if (_firmwareVerCode.value < 8) return null
        // A null region falls back to the node default. An empty region means unscoped, which only
        // v12+ supports. For example, "" returns "" on v12 but the node default (such as "eu") on
        // v11.
        val resolved = if (region == null) nodeDefaultScope() else region
        return if (resolved == "") {
            if (_firmwareVerCode.value < 12) nodeDefaultScope() else ""
        } else {
            resolved
        }
    }

    /**
     * Latches the outbound flood scope on the node and returns the scope in effect.
     * Skipped below firmware v8, and no frame is sent when the region is unchanged.
     */
    private suspend fun applyRegionScope(region: String?): String? {
        if (_firmwareVerCode.value < 8) return null
        val applied = AppliedScope(region)
        val effective = effectiveScope(region)
        // The cache compares only the requested region, so asking for null and then "" still sends
        // a frame even when both resolve to the same effective scope.
        if (lastAppliedScope == applied) return effective

        when {
            region == null -> sendControlFrame(framer.buildSetFloodScopeKey(null), PendingSend.Kind.CONTROL)
            region == "" ->
                if (_firmwareVerCode.value < 12) {
                    sendControlFrame(framer.buildSetFloodScopeKey(null), PendingSend.Kind.CONTROL)
                } else {
                    sendControlFrame(framer.buildSetFloodScopeUnscoped(), PendingSend.Kind.CONTROL)
                }
            else ->
                sendControlFrame(framer.buildSetFloodScopeKey(MeshCoreRegionKey.keyFor(region)), PendingSend.Kind.CONTROL)
        }
        // This is recorded only after the send returns, so a send that throws leaves the old value
        // and the next call retries.
        lastAppliedScope = applied
        return effective
    }

    /**
     * Returns null while the default is unknown. A known default with no name gives "", meaning
     * unscoped.
     */
    private fun nodeDefaultScope(): String? =
        if (!_defaultScopeKnown.value) null else _defaultScopeName.value ?: ""

    private fun scopeCandidates(): List<Pair<String, ByteArray>> {
        // The cache key is both inputs together, so a change to either one rebuilds the
        // candidates.
        val sources = knownRegionNames to _defaultScopeName.value
        cachedScopeCandidates?.let { (cachedSources, candidates) ->
            if (cachedSources == sources) return candidates
        }
        // The default name is appended after the known names. distinct drops it if it is already
        // listed, and match order follows this list.
        val candidates =
            (sources.first + listOfNotNull(sources.second))
                .distinct()
                .map { name -> name to MeshCoreRegionKey.keyFor(name) }
        cachedScopeCandidates = sources to candidates
        return candidates
    }

    @Volatile private var cachedScopeCandidates: Pair<Pair<List<String>, String?>, List<Pair<String, ByteArray>>>? = null

    private fun resolveHeardScope(event: MeshCorePacketParser.Event.HeardPacket): String {
        // A packet with no transport code is unscoped. A code that no candidate key reproduces
        // becomes MeshCoreScope.unidentified.
        val code = event.transportCode ?: return ""
        for ((name, key) in scopeCandidates()) {
            if (MeshCoreRegionKey.transportCode(key, event.payloadType, event.payload) == code) return name
        }
        return MeshCoreScope.unidentified(code)
    }

    /**
     * Sets the flood path-hash mode (clamped to 0..2) on firmware v10+ and publishes the applied mode.
     */
    suspend fun setPathHashMode(mode: Int) {
        stateMutex.withLock {
            if (_firmwareVerCode.value < 10) return@withLock
            // For example, 5 becomes 2 and -1 becomes 0.
            val clamped = mode.coerceIn(0, 2)
            sendControlFrame(framer.buildSetPathHashMode(clamped), PendingSend.Kind.CONTROL)
            _pathHashMode.value = clamped
        }
    }

    /**
     * The leading payload-type byte keeps keys of different types apart. Type 0x02 is keyed by
     * packet hash. Type 0x05 is keyed by the group cipher's payload key, or null when none is
     * derived. Other types are not keyed.
     */
    private fun receptionKey(event: MeshCorePacketParser.Event.HeardPacket): PacketHashKey? =
        when (event.payloadType) {
            0x02 -> PacketHashKey(byteArrayOf(event.payloadType.toByte()) + event.packetHash)

            0x05 ->
                MeshCoreGroupCipher.payloadKey(event.payload)?.let { payloadKey ->
                    PacketHashKey(byteArrayOf(event.payloadType.toByte()) + payloadKey)
                }

            else -> null
        }
}
