package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact

/** Best-effort hop → contact resolution. */
data class RelayResolution(
    val contact: Contact?,
    val confidence: RelayConfidence,
    val alternativeCount: Int,
)
