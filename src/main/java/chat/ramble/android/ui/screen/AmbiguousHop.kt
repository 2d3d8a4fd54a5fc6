/*
 * Pairs a hop prefix with its resolution; index is null unless given.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.relay.MeshCoreHopResolution

internal data class AmbiguousHop(
    val prefix: String,
    val resolution: MeshCoreHopResolution,
    val index: Int? = null,
)
