package chat.ramble.android.ui.component

/**
 * A rendered traceroute line: ordered points plus per-segment SNRs.
 */
internal data class TraceroutePath(
    val points: List<TracePathPoint>,
    val snrs: List<Float?>,
    val colorArgb: Int,
    val dashed: Boolean = false,
    val muted: Boolean = false,
)
