package chat.ramble.domain.model

/** A single entry in the network rail. */
data class RailNetworkItem(
    val networkId: String,
    val shortLabel: String,
    val colorArgb: Int,
    val connection: NetworkConnectionStatus,
    val badge: UnreadBadge,
    val isActive: Boolean,
)
