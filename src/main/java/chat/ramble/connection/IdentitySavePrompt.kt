package chat.ramble.connection

/** A connected device reported an identity unknown to Ramble; the user can save it. */
data class IdentitySavePrompt(
    val nodeId: String,
    val candidate: IdentityCandidate,
)
