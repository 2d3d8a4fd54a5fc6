/*
 * Records every packet the app sends or observes into a per-node ring of the latest ten, and
 * pushes it to the live flow when anyone collects that flow. Each capture keeps its bytes and
 * summary lambda and builds its entry once, the first time the live flow or recent() needs it. The
 * ring is an immutable snapshot in a MutableStateFlow that emit replaces by compare-and-set, so
 * concurrent emitters never lose each other's packets and seq numbers stay unique. Packets emitted
 * while nobody collects are not replayed later; only recent() can return them.
 */
package chat.ramble.debug

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.util.currentTimeMs

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Packet-feed bus.
 *
 * Every radio edge funnels through [emit]: the source passes the **raw bytes**
 * plus a lazy [summary]. The entry (summary and hex) is built **only when
 * something needs it** — either a feed subscriber is active or [recent] is
 * read — so the steady-state cost when the feed is closed is just the capture.
 *
 * The live [packets] stream and the per-node [recent] ring read the same
 * single `emit` call, so they can never drift.
 */
object PacketFeed {

    /** Packets retained per node. */
    const val RECENT_PER_NODE = 10

    /**
     * No replay, so late collectors miss earlier packets; up to 256 entries buffer for slow
     * collectors before the oldest is dropped, so tryEmit does not fail when the buffer is full.
     */
    private val _packets = MutableSharedFlow<PacketFeedEntry>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Live stream of every packet the app emits or observes. */
    val packets: SharedFlow<PacketFeedEntry> = _packets.asSharedFlow()

    /**
     * Immutable so a whole update swaps in one step; nextSeq is shared by all nodes, giving
     * recent() one ordering across them.
     */
    private data class Ring(
        val nextSeq: Long,
        val byNode: Map<String, List<Pending>>,
    )

    /** A captured packet; builds its [PacketFeedEntry] lazily, on demand. */
    private class Pending(
        seq: Long,
        timestampMs: Long,
        nodeId: String,
        protocol: NodeProtocol,
        bytes: ByteArray,
        redactRaw: Boolean,
        summary: () -> String,
    ) {
        // Kotlin's lazy is synchronized by default, so the summary lambda and hex encoding run at
        // most once even when the flow and recent() ask at the same time.
        val entry: PacketFeedEntry by lazy {
            PacketFeedEntry(
                seq = seq,
                timestampMs = timestampMs,
                nodeId = nodeId,
                protocol = protocol,
                summary = summary(),
                // The raw hex is withheld when redactRaw is set; the byte
                // count is still kept.
                rawHex = if (redactRaw) null else toHex(bytes),
                sizeBytes = bytes.size,
            )
        }
    }

    private val ring = MutableStateFlow(Ring(nextSeq = 0, byNode = emptyMap()))

    /** True while at least one collector is subscribed to [packets]. */
    val isActive: Boolean get() = _packets.subscriptionCount.value > 0

    /**
     * Emit one packet. [bytes] are the raw bytes crossing the edge; [summary]
     * is only materialized when a subscriber is active or [recent] reads it.
     */
    fun emit(
        nodeId: String,
        protocol: NodeProtocol,
        bytes: ByteArray,
        redactRaw: Boolean = false,
        summary: () -> String,
    ) {
        val now = currentTimeMs()
        var pending: Pending
        // If another emitter replaced the ring after it was read, compareAndSet fails and the
        // Pending is rebuilt with the fresh nextSeq before merging again.
        do {
            val cur = ring.value
            pending = Pending(cur.nextSeq, now, nodeId, protocol, bytes, redactRaw, summary)
            val existing = cur.byNode[nodeId].orEmpty()
            // Example: a node holding seqs 3 to 12 that gets seq 13 keeps 4 to 13, because
            // takeLast(10) drops the oldest.
            val merged = (existing + pending).takeLast(RECENT_PER_NODE)
            val updated = Ring(
                nextSeq = cur.nextSeq + 1,
                byNode = cur.byNode + (nodeId to merged),
            )
        } while (!ring.compareAndSet(cur, updated))
        // Checked only after the swap; with no collector no entry is built, so the summary lambda
        // and hex encoding are skipped.
        if (isActive) {
            // pending is the instance from the successful iteration, the same object now stored in
            // the ring, so the flow and recent() share one built entry.
            _packets.tryEmit(pending.entry)
        }
    }

    /**
     * The most recent packets for the given node ids (oldest→newest).
     * Forces their summaries to materialize.
     */
    fun recent(nodeIds: Set<String>): List<PacketFeedEntry> =
        ring.value.byNode
            .filterKeys { it in nodeIds }
            .values
            .flatten()
            .map { it.entry }
            .sortedBy { it.seq }

    /** Hex-encode raw packet bytes, lowercase, space-separated. */
    fun toHex(bytes: ByteArray): String =
        bytes.joinToString(" ") { b ->
            (b.toInt() and 0xFF).toString(16).padStart(2, '0')
        }
}
