/*
 * Takes hop positions from the MeshCore resolutions when there are any, otherwise from the APRS
 * hops' contacts, giving a position or null for each hop.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.relay.MeshCoreHopResolution

internal fun pathHopPositions(
    resolutions: List<MeshCoreHopResolution>,
    hops: List<AprsPathHop>,
): List<GeoPosition?> =
    if (resolutions.isNotEmpty()) {
        // Ambiguous MeshCore prefixes have no map/distance position.
        resolutions.map { if (it.isAmbiguous) null else it.bestContact?.position }
    } else {
        hops.map { it.contact?.position }
    }
