/*
 * Packs the message, contacts, hop positions and self contact id and position into one
 * PathDistanceInputs, field for field, without checks or changes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.SelfPosition

/**
 * Any argument may be null or empty; pathDistances decides what that means.
 */
internal fun buildPathDistanceInputs(
    message: Message?,
    contacts: List<Contact>,
    positions: List<GeoPosition?>,
    selfContactId: String?,
    selfPosition: SelfPosition?,
): PathDistanceInputs =
    PathDistanceInputs(
        message = message,
        contacts = contacts,
        hops = positions,
        myContactId = selfContactId,
        self = selfPosition,
    )
