package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact

/** One map marker in a trace leg. */
data class MessageTraceMapPoint(
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val isInterpolated: Boolean,
    val contact: Contact?,
    val hopResolution: MeshCoreHopResolution?,
)
