package chat.ramble.viewmodel

import chat.ramble.domain.model.HeardPoint

/** A path on the network map: the contacts involved, their heard points and a count. */
data class NetworkMapPath(
    val contactIds: List<String>,
    val points: List<HeardPoint>,
    val count: Int,
)
