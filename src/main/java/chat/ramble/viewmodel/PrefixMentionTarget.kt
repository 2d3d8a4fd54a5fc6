package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.MeshCoreHopResolution

/**
 * Where a tapped `(XX)` mention points.
 */
sealed class PrefixMentionTarget {
    /** Known repeater/node. */
    data class Known(val contact: Contact) : PrefixMentionTarget()

    /** Repeater that is not a known contact. */
    data class Unknown(val ref: UnknownRepeaterRef) : PrefixMentionTarget()

    /** The prefix matches several candidates; the user has to pick one. */
    data class Choose(
        val prefix: String,
        val networkId: String?,
        val resolution: MeshCoreHopResolution,
    ) : PrefixMentionTarget()

    /** The mention could not be resolved. */
    data object Unresolved : PrefixMentionTarget()
}
