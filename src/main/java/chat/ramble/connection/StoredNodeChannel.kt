/*
 * One channel stored for a node's radio: its name and the length of its key in bytes (0 without a
 * key).
 */
package chat.ramble.connection

data class StoredNodeChannel(
    val name: String,
    val pskSize: Int,
)
