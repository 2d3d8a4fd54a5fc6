package chat.ramble.domain.repository

import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection

/** One stored path for a contact, with the direction it was heard in. */
data class StoredPathObservation(
    val direction: PathDirection,
    val path: TimestampedPath,
)
