/*
 * Turns a planned trace route into wire form: hops in send order, a size code for the hop width,
 * and a packed byte array of each hop's leading bytes.
 */
package chat.ramble.domain.relay

/**
 * Final trace route plan - what gets turned into wire bytes.
 *
 * [outLeg] are the hop hashes before the destination; [targetHex] is the destination;
 * [returnLeg] are the hop hashes after it.
 */
data class TracePlan(
    val outLeg: List<String>,
    val targetHex: String,
    val returnLeg: List<String>,
    val widthBytes: Int = 1,
) {
    /**
     * The destination sits between the legs, so outLegLen is also its index here.
     */
    val wireHops: List<String> get() = outLeg + targetHex + returnLeg
    val outLegLen: Int get() = outLeg.size

    /** Size code for the hop width: 1 byte -> 0, 2 bytes -> 1, 4 bytes -> 2. */
    val pathSz: Int get() = when (widthBytes) {
        4 -> 2
        2 -> 1
        else -> 0
    }

    fun wireBytes(): ByteArray {
        val out = ByteArray(wireHops.size * widthBytes)
        wireHops.forEachIndexed { i, hex ->
            // Take the first widthBytes bytes (= 2 * widthBytes hex chars) of each hop.
            for (b in 0 until widthBytes) {
                // Each byte comes from two hex characters: "a1f" at width 2 gives 0xA1 and 0x0F,
                // and text that doesn't parse gives 0.
                out[i * widthBytes + b] = hex.drop(b * 2).take(2).toIntOrNull(16)?.toByte() ?: 0
            }
        }
        return out
    }
}
