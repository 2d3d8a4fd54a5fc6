/*
 * Carries one nullable millisecond timestamp, lastMs, as a query result.
 */
package chat.ramble.db

data class LastPacketForNetwork(val lastMs: Long?)
