package chat.ramble.viewmodel

/**
 * A channel the user could pin.
 */
data class PinChannelOption(
    val conversationKey: String,
    val name: String,
    val networkName: String?,
    val lastHeardMs: Long?,
    val pinned: Boolean,
)
