/*
 * Builds a newest-first, capped list of display rows from the global packet feed, keeping only
 * packets whose node sits in a slot belonging to this network. When the subscription starts,
 * recent history is turned into rows and the last sequence number is recorded. Live entries up to
 * that number are then dropped, so nothing appears twice. Both paths go through rowFor, which
 * resolves the node and assigns row ids, while clear and exportAsText reset or read the same state
 * flow.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.debug.PacketFeed
import chat.ramble.debug.PacketFeedEntry
import chat.ramble.domain.model.pickerLabel
import chat.ramble.util.formatTimeHHMMSS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update

/**
 * Live feed of packets for [networkId]: the global [PacketFeed] is filtered to this network's
 * nodes via [NodeManager.slots]. History from before the screen opened is seeded from
 * [PacketFeed.recent] when the subscription to [PacketFeed.packets] starts.
 */
class PacketFeedViewModel(
    private val networkId: String,
    private val nodeManager: NodeManager,
) : BaseViewModel() {

    private val _rows = MutableStateFlow<List<PacketFeedRow>>(emptyList())
    val rows: StateFlow<List<PacketFeedRow>> = _rows.asStateFlow()

    /**
     * Incremented only when a row is actually built, so each row gets a distinct id within this
     * view model.
     */
    private var nextId = 0L

    init {
        viewModelScope.launch(Dispatchers.Default) {
            // -1 means nothing has been seeded yet, so every live entry passes the check until
            // seeding sets a real cutoff.
            var seededThrough = -1L
            PacketFeed.packets
                .onSubscription {
                    // Seed history at subscribe time and remember how far it goes, so the
                    // collector skips live entries that were already seeded.
                    val nodeIds = nodeManager.slots.value
                        .mapNotNull { it.node }
                        .filter { it.networkId == networkId }
                        .mapTo(HashSet()) { it.id }
                    val recent = PacketFeed.recent(nodeIds)
                    // For example, if history ends at seq 57, a live entry with seq 57 is skipped
                    // and one with seq 58 becomes a row. Empty history leaves the cutoff at -1.
                    seededThrough = recent.lastOrNull()?.seq ?: -1L
                    val seeded = recent.mapNotNull { rowFor(it) }
                    // Seeded rows are reversed so the last history entry sits on top, matching
                    // live rows, which are prepended. Existing rows stay below them, and take
                    // keeps at most MAX_ROWS.
                    _rows.update { current -> (seeded.asReversed() + current).take(MAX_ROWS) }
                }
                .collect { entry ->
                    if (entry.seq <= seededThrough) return@collect
                    val row = rowFor(entry) ?: return@collect
                    // With 1,000 rows present, the new row goes first and take drops the oldest
                    // one at the end.
                    _rows.update { current -> (listOf(row) + current).take(MAX_ROWS) }
                }
        }
    }

    private fun rowFor(entry: PacketFeedEntry): PacketFeedRow? {
        // The first slot holding this node id decides the node.
        val node = nodeManager.slots.value.firstOrNull { it.node?.id == entry.nodeId }?.node
        // This also covers a node that is in no slot, because the null networkId differs from
        // networkId. Such entries produce no row and consume no id.
        if (node?.networkId != networkId) return null
        return PacketFeedRow(
            id = nextId++,
            time = formatTimeHHMMSS(entry.timestampMs),
            nodeLabel = node.pickerLabel(),
            summary = entry.summary,
            rawHex = entry.rawHex,
            sizeBytes = entry.sizeBytes,
        )
    }

    fun clear() {
        _rows.value = emptyList()
    }

    /** Plain-text dump, oldest first; each row is followed by its raw hex. */
    fun exportAsText(): String {
        val rows = _rows.value
        // An empty list yields a placeholder line instead of an empty string.
        if (rows.isEmpty()) return "(no packets)"
        return rows.asReversed().joinToString("\n") { r ->
            buildString {
                append(r.time)
                append(" [")
                append(r.nodeLabel)
                append("] ")
                append(r.sizeBytes)
                append("B ")
                append(r.summary ?: "(not decoded)")
                append('\n')
                // Rows without raw hex are marked as withheld.
                append("    ")
                append(r.rawHex ?: "(raw bytes withheld: holds keys)")
            }
        }
    }

    companion object {
        /**
         * Caps both seeded history and live rows.
         */
        const val MAX_ROWS = 1_000
    }
}
