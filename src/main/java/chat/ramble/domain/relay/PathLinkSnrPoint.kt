package chat.ramble.domain.relay

/** SNR sample for one traversal of the link at a moment in time. */
data class PathLinkSnrPoint(
    val timestampMs: Long,
    val snrDb: Float,
    val forward: Boolean,
)
