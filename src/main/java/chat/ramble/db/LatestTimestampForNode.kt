/*
 * Holds a single nullable Long result in a field named MAX.
 */
package chat.ramble.db

data class LatestTimestampForNode(val MAX: Long?)
