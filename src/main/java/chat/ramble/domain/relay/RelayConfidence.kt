package chat.ramble.domain.relay

/** Confidence of a relay resolution. */
enum class RelayConfidence { HIGH, MEDIUM, LOW }
