/*
 * Holds one hop's id bytes and its signal-to-noise ratio in dB.
 */
package chat.ramble.protocol.multinode

data class RmnHop(val id: ByteArray, val snrDb: Float)
