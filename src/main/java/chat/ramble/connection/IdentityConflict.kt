/*
 * Pairs the identity already stored for a node id with a competing candidate.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Identity

data class IdentityConflict(
    val nodeId: String,
    val existing: Identity,
    val candidate: IdentityCandidate,
)
