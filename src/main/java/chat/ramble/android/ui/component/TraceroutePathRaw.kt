package chat.ramble.android.ui.component

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition

/**
 * Raw hop extracted from a traceroute before position resolution.
 *
 * Used by [buildTraceroutePaths] to carry label + contact metadata through the
 * pipeline before position resolution produces the final [TracePathPoint] list.
 */
internal data class TraceroutePathRaw(
    val label: String,
    val pos: GeoPosition?,
    val contact: Contact?,
)
