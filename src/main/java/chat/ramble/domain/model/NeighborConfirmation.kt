package chat.ramble.domain.model

/**
 * How long a [ContactNetworkPresence.neighborConfirmed] latch is considered
 * valid: one week.
 */
const val NEIGHBOR_CONFIRMED_TTL_MS = 7L * 24 * 60 * 60 * 1000
