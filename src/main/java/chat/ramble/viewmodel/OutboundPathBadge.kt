package chat.ramble.viewmodel

/** Label and warning flag for an outbound-path badge. */
data class OutboundPathBadge(
    val label: String,
    val warn: Boolean,
)
