package chat.ramble.util

import chat.ramble.domain.model.NodeProtocol

/**
 * A link reference found in a message.
 *
 * [url] is the originally shared URL; the optional protocol and radio settings
 * travel with the reference when known.
 */
data class MessageLinkRef(
    val url: String,
    val keyPrefix: String?,
    val channelName: String?,
    val packetId: String,
    val protocol: NodeProtocol? = null,
    val frequencyHz: Long? = null,
    val bandwidthHz: Int? = null,
    val spreadFactor: Int? = null,
)
