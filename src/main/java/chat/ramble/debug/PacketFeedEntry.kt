/*
 * Holds one packet seen from a node, with optional decoded summary and hex dump.
 */
package chat.ramble.debug

import chat.ramble.domain.model.NodeProtocol

data class PacketFeedEntry(
    val seq: Long,
    val timestampMs: Long,
    val nodeId: String,
    val protocol: NodeProtocol,
    val summary: String?,
    val rawHex: String?,
    val sizeBytes: Int,
)
