package chat.ramble.viewmodel

/**
 * Per-channel hop ceiling for panel flooding. Explicit channel config wins;
 * else the node-wide `maxHops`; else `null`.
 */
internal fun effectiveHopLimit(channelHopLimit: Int?, nodeMaxHops: Int?): Int? = channelHopLimit ?: nodeMaxHops
