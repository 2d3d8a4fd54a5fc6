/*
 * Holds one placed map node with coordinates, an interpolation flag and its optional attached
 * contact.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact

data class PathFlowMapNode(
    val id: String,
    val kind: PathFlowNodeKind,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val isInterpolated: Boolean,
    val contact: Contact? = null,
)
