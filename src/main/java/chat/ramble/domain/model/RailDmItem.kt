package chat.ramble.domain.model

/** A recent DM shown on the network rail, opened through its contact. */
data class RailDmItem(
    val contact: Contact,
)
