package chat.ramble.domain.model

/**
 * How a contact reaches us: [networkId] is the network the message arrived over, [hops] the relays it
 * travelled through.
 */
data class InboundRoute(
    val contactId: String,
    val networkId: String?,
    val hops: List<String>,
)
