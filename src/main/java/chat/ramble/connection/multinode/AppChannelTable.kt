/*
 * Keeps the phone-side channel table of one node connection and opens incoming packets against it
 * locally. seed builds the table from stored and device channels, and put, remove and
 * refreshCached change it afterwards. Every write swaps in a new immutable map, so readers always
 * work on a whole snapshot. hash picks the one-byte channel hash by protocol. watchedHashes,
 * openMeshtastic and openMeshCore all match packets against channels through it, and the open
 * methods try channels in ascending index order. The companion parses MeshCore framing and checks
 * feature bits.
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshcore.MeshCoreGroupCipher
import chat.ramble.protocol.meshcore.Sha256
import chat.ramble.protocol.meshtastic.MeshtasticChannelCipher
import chat.ramble.protocol.multinode.RmnChannel
import chat.ramble.protocol.multinode.RmnDestination
import chat.ramble.protocol.multinode.RmnRxPacket

/**
 * The phone-held channel table of a node connection:
 *
 *  - the channel set, seeded from the node's channel dump and kept current by app-side edits;
 *  - the **name-hash → key** lookup used to open incoming app-channel packets (crypto stays local);
 *  - the dedup watch list of channel hashes ([watchedHashes]).
 *
 * Slot 0 is never imported by [seed].
 */
class AppChannelTable(private val protocol: NodeProtocol) {

    // Channel index -> config, replaced wholesale so readers never see a torn update.
    @Volatile private var byIndex: Map<Int, AppChannel> = emptyMap()

    /** Every channel we know, ordered by index. */
    val channels: List<AppChannel> get() = byIndex.values.sortedBy { it.index }

    /**
     * Reads the current snapshot and returns null for an index never seeded or put, or one that
     * has been removed.
     */
    operator fun get(index: Int): AppChannel? = byIndex[index]

    /** Create/edit a channel in the table. */
    fun put(ch: AppChannel) { byIndex = byIndex + (ch.index to ch) }

    /**
     * Removing an absent index leaves the map unchanged.
     */
    fun remove(index: Int) { byIndex = byIndex - index }

    /**
     * Seed from the stored channels plus the node's channel dump. Device entries (non-zero index,
     * not primary) replace stored entries with the same index, but keep the stored `cached` flag
     * (default `true` for slots never stored). Stored channels with a non-zero index and no device
     * counterpart are kept. Slot 0 is dropped from both.
     */
    fun seed(stored: List<AppChannel>, device: List<RmnChannel>) {
        // Only the cached flag is kept from stored entries that a device entry replaces. Their
        // name and secret are overwritten.
        val cached = stored.associate { it.index to it.cached }
        // Primary and slot-0 device entries are dropped. For a device slot 3 with no stored entry,
        // cached defaults to true.
        val next = device
            .filter { it.index != 0 && !it.primary }
            .map { d ->
                AppChannel(
                    index = d.index, name = d.name, secret = d.secret,
                    cached = cached[d.index] ?: true,
                    precisionBits = d.positionPrecisionBits,
                )
            }
        val app = stored.filter { it.index != 0 }
        // associateBy keeps the last entry per index, and device entries come after stored ones,
        // so they win. For example, stored slot 2 with cached=false plus device slot 2 gives the
        // device name and secret with cached=false.
        byIndex = (app + next).associateBy { it.index }
    }

    /** Refresh cache preferences from the stored channels, leaving everything else as it is. */
    fun refreshCached(stored: List<AppChannel>) {
        val cached = stored.associate { it.index to it.cached }
        // Only slots already in the table are updated. Stored entries for slots the table lacks
        // are not added, and slots missing from stored keep their current flag.
        byIndex = byIndex.mapValues { (slot, channel) -> cached[slot]?.let { channel.copy(cached = it) } ?: channel }
    }

    /**
     * The dedup watch list (channel hashes): for each **cached** channel, its hash. Same secret on two
     * slots ⇒ one hash.
     */
    fun watchedHashes(): ByteArray =
        byIndex.values.filter { it.cached }.mapNotNull(::hash).distinct().map { it.toByte() }.toByteArray()

    /**
     * 1-byte channel hash: Meshtastic = the cipher's channel hash of name and secret; MeshCore =
     * `SHA256(secret)[0]`. Null on APRS and for a MeshCore secret that is neither 16 nor 32 bytes.
     */
    fun hash(ch: AppChannel): Int? = when (protocol) {
        NodeProtocol.MESHTASTIC -> MeshtasticChannelCipher.channelHash(ch.name, ch.secret)
        NodeProtocol.MESHCORE -> {
            val key = ch.secret
            // For MeshCore only the secret matters, so channels with different names but the same
            // secret share a hash. The byte is masked to the range 0..255.
            if (key.size == 16 || key.size == 32) Sha256.digest(key)[0].toInt() and 0xFF else null
        }
        NodeProtocol.APRS -> null // APRS has no channels
    }

    /**
     * Open a Meshtastic app packet: a non-PKI packet whose channel hash matches a known channel is
     * AES-CTR-decrypted with that channel's expanded key and identified by its **slot index**. Null for
     * packets without a Meshtastic header, PKI-encrypted packets, packets no longer than the header,
     * packets on no known channel, or anything whose decrypted body doesn't look like `Data`.
     */
    fun openMeshtastic(p: RmnRxPacket): Pair<Int, ByteArray>? {
        val h = p.meshtastic ?: return null
        // A packet must carry at least one byte past the 16-byte header, so a packet of exactly 16
        // bytes is rejected.
        if (p.raw.size <= MESHTASTIC_HEADER_BYTES || h.pkiEncrypted) return null
        val body = p.raw.copyOfRange(MESHTASTIC_HEADER_BYTES, p.raw.size)
        // Several channels can share a one-byte hash. Each matching channel's decryption is tried
        // in index order, and the first plaintext that passes looksLikeData wins.
        for (ch in channels) {
            if (hash(ch) != h.channelHash) continue
            // A secret that expandKey rejects skips only this channel, not the packet.
            val key = MeshtasticChannelCipher.expandKey(ch.secret) ?: continue
            // The key, sender node number and packet id all feed the decryption, so the same body
            // under another packet id gives different plaintext.
            val plain = MeshtasticChannelCipher.ctr(key, p.fromNodeNum, p.packetId, body)
            if (looksLikeData(plain)) return ch.index to plain
        }
        return null
    }

    /**
     * Open a MeshCore **group** packet: its payload begins with the channel-hash byte, which we
     * match against each channel's `SHA256(secret)[0]`, then decrypt with that channel's secret and
     * return the trimmed group body (`timestamp[4] | flags[1] | "sender: body"`).
     */
    fun openMeshCore(p: RmnRxPacket): Pair<Int, ByteArray>? {
        val payload = meshCorePayload(p.raw) ?: return null
        if (payload.isEmpty()) return null
        // The first payload byte is masked to 0..255 so it compares directly with hash results.
        val hashByte = payload[0].toInt() and 0xFF
        for (ch in channels) {
            if (hash(ch) != hashByte) continue
            // null: the payload doesn't open under this channel's secret, try the next one
            val clear = MeshCoreGroupCipher.decryptGroupPayload(ch.secret, payload) ?: continue
            // trailing zero padding stripped, never below the 5-byte timestamp/flags prefix
            var end = clear.size
            // Example: a 9-byte clear text ending in two zero bytes is cut to 7. A 5-byte clear
            // text is returned whole even if it is all zeros.
            while (end > 5 && clear[end - 1] == 0.toByte()) end--
            return ch.index to clear.copyOf(end)
        }
        return null
    }

    /**
     * The send destination of a channel. The last flag is set on Meshtastic when the channel's
     * expanded key is empty.
     */
    fun destination(ch: AppChannel): RmnDestination.AppChannel =
        RmnDestination.AppChannel(
            ch.name, ch.secret, ch.precisionBits,
            protocol == NodeProtocol.MESHTASTIC &&
                MeshtasticChannelCipher.expandKey(ch.secret)?.isEmpty() == true,
        )

    companion object {
        /** Feature bit: the node watches app channels. */
        fun watches(features: Long?) =
            features != null && (features and 0x8000L) != 0L

        /** Feature bit: the app may send on app channels. */
        fun appSends(features: Long?) =
            features != null && (features and 0x10000L) != 0L

        const val MAX_SLOTS = 64

        /** Watched-channel count at which the phone warns. */
        const val WATCH_WARN = 8

        /** Length of the Meshtastic packet header preceding the encrypted body. */
        private const val MESHTASTIC_HEADER_BYTES = 16

        // Re-exposed from the crypto layer so the table and tests share one definition.
        internal fun looksLikeData(b: ByteArray) = MeshtasticChannelCipher.looksLikeData(b)

        /** MeshCore packet → its payload (starting with the channel-hash byte), or null if malformed.
         *  Route type sits in the low 2 bits of the header byte: 0x00/0x03 put 4 bytes before the
         *  path length byte; 0x01/0x02 put it directly after the header. */
        internal fun meshCorePayload(raw: ByteArray): ByteArray? {
            if (raw.isEmpty()) return null
            // Only the low two bits select the route, so header 0x04 behaves like 0x00.
            val route = raw[0].toInt() and 0x03
            // Route 0x01 or 0x02 puts the path length byte at index 1; routes 0x00 and 0x03 put it
            // at index 5.
            val pathLen = if (route == 0x01 || route == 0x02) 1 else 5
            if (pathLen >= raw.size) return null // buffer too short for the path length byte
            val enc = raw[pathLen].toInt() and 0xFF
            // The top two bits give a hash size of 1 to 4, and the low six bits give a hop count
            // of 0 to 63.
            val hashSize = ((enc ushr 6) and 0x03) + 1
            if (hashSize > 3) return null // 4-byte hashes are treated as invalid
            val hops = enc and 0x3F
            // Example: header 0x01 with path length byte 0x42 gives hash size 2 and 2 hops, so the
            // payload starts at 1 + 1 + 4 = 6.
            val payloadStart = pathLen + 1 + hops * hashSize
            // A path overrunning the buffer returns null rather than throwing.
            if (payloadStart > raw.size) return null
            // When payloadStart equals raw.size this returns an empty array, which openMeshCore
            // then rejects.
            return raw.copyOfRange(payloadStart, raw.size)
        }
    }
}
