package chat.ramble.db

// ── Messages ──────────────────────────────────────────────────────────────────

data class MessageEntity(
    val id: String,
    val channelId: String?,
    val dmContactId: String?,
    val nodeId: String,
    val fromContactId: String,
    val isOutgoing: Long,
    val body: String,
    val replyToId: String?,
    val reactionsJson: String,
    val timestampMs: Long,
    val hops: Long?,
    val rssi: Long?,                      // signal strength
    val snr: Double?,                     // signal-to-noise ratio
    val relayNodeId: String?,
    val pathNodeIdsJson: String,
    val repeatCount: Long,
    val repeaterIdsJson: String,
    val isRead: Long,
    val sendState: String,
    val lastRepeatTimestampMs: Long?,
    val nodeTimestampMs: Long?,
    val ackedAtMs: Long?,
    val sendError: String?,
    val hopStart: Long?,
    val viaMqtt: Long,
    val xeddsaSigned: Long,
    val meshcoreScope: String?,
    val toHexId: String?,
    val replyReaction: String?,
    val pathReceptionsJson: String,
    val txAttempts: Long?,
)
