/*
 * One labeled coordinate on a traceroute line, flagged when interpolated and optionally tied to a
 * contact and its hop resolution.
 */
package chat.ramble.android.ui.component

import chat.ramble.domain.model.Contact
import chat.ramble.domain.relay.MeshCoreHopResolution

internal data class TracePathPoint(
    val label: String,
    val lat: Double,
    val lon: Double,
    val isInterpolated: Boolean,
    val contact: Contact? = null,
    val hopResolution: MeshCoreHopResolution? = null,
)
