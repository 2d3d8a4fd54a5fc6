package chat.ramble.domain.relay

/** A narrower hash form with its match count and how many nodes tie with it. */
data class NarrowerForm(val hex: String, val count: Int, val tiedCount: Int)
