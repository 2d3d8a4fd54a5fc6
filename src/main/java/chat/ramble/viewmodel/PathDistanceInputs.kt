package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SelfPosition

/**
 * Inputs for computing a message's path distances.
 */
internal data class PathDistanceInputs(
    val message: Message?,
    val contacts: List<Contact>,
    val hops: List<GeoPosition?>,
    val myContactId: String?,
    val self: SelfPosition?,
)
