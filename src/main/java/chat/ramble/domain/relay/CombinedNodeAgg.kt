package chat.ramble.domain.relay

/** Per-node aggregate collected while walking every relayed route. */
internal class CombinedNodeAgg(
    val kind: PathFlowNodeKind,
    val hopKey: String?,
    var displayHop: String?,
    var weight: Double = 0.0,
    var hiddenMin: Int = 0,
    var hiddenMax: Int = 0,
    var lastSeenMs: Long = Long.MIN_VALUE,
    var inboundWeight: Double = 0.0,
    var outboundWeight: Double = 0.0,
    var column: Int = 0,
)
