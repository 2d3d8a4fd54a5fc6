/*
 * Pairs a millisecond timestamp with a hop count, both required values.
 */
package chat.ramble.db

data class LatestForContact(val timestampMs: Long, val hops: Long)
