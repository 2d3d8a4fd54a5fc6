/*
 * Holds one decoded frame; equals and hashCode compare the payload by content, because ByteArray
 * equality is by identity.
 */
package chat.ramble.protocol.aprs

/**
 * One deframed KISS message.
 *
 * For command 0 ([Kiss.CMD_DATA]) [payload] is an AX.25 frame. Other commands carry
 * device parameters.
 */
class KissFrame(
    val port: Int,
    val command: Int,
    val payload: ByteArray,
) {
    val isData: Boolean get() = command == 0

    override fun equals(other: Any?): Boolean = other is KissFrame &&
        port == other.port && command == other.command && payload.contentEquals(other.payload)

    /**
     * Uses contentHashCode to stay consistent with contentEquals in equals.
     */
    override fun hashCode(): Int = (port * 31 + command) * 31 + payload.contentHashCode()
}
