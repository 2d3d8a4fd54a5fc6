package chat.ramble.domain.relay

import chat.ramble.domain.model.UnknownRepeaterRef

/**
 * Layout geometry for one link in the path-flow map: endpoints plus the
 * ribbon's Y-band at each end.
 *
 * @param via Lanes this link passes through.
 * @param distanceLabel Label for the link's length (null if unknown).
 */
data class PathFlowLink(
    val fromId: String,
    val toId: String,
    val weight: Double,
    val observationCount: Int,
    val medianSnrDb: Float? = null,
    val stale: Boolean = false,
    val direction: PathDirection = PathDirection.INBOUND,
    val highlighted: Boolean = false,
    val fromTop: Float, val fromBottom: Float,
    val toTop: Float, val toBottom: Float,
    val via: List<PathFlowLane> = emptyList(),
    val distanceLabel: String? = null,
    /** Contact id of the node a tap on this link walks to; "" for none. */
    val neighborId: String = "",
    /** The unmatched MeshCore hop a tap on this link opens, when no contact stands for it. */
    val unknownRepeater: UnknownRepeaterRef? = null,
)
