/*
 * Send progress states by wire value; of turns unknown values into FAILED.
 */
package chat.ramble.protocol.multinode

enum class RmnSendState(val wire: Int) {
    QUEUED(0), TRANSMITTED(1), RELAY_HEARD(2), ACKED(3), FAILED(4);
    companion object { fun of(v: Int): RmnSendState = entries.firstOrNull { it.wire == v } ?: FAILED }
}
