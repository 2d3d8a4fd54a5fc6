/*
 * Derives a region's 16-byte scope key from its name, then uses that key as the HMAC key in
 * transportCode, together with the frame's payload type and payload.
 */
package chat.ramble.protocol.meshcore

/**
 * MeshCore region crypto: resolving a region name to its 16-byte scope key
 * and computing the transport code a scoped flood frame carries.
 *
 * Key derivation: `key = SHA256("#" + name)[:16]`.
 */
object MeshCoreRegionKey {

    /** First 16 bytes of SHA-256("#" + name), names case-sensitive. */
    fun keyFor(name: String): ByteArray {
        // Whitespace and one leading '#' are stripped before '#' is re-added, so "foo", "#foo" and
        // " #foo " share a key while "Foo" differs.
        val trimmed = name.trim().removePrefix("#")
        return Sha256.digest("#$trimmed".encodeToByteArray()).copyOfRange(0, 16)
    }

    /**
     * Transport code for a flood frame: `HMAC-SHA256(key, payloadType_byte ||
     * payload)[:2] as u16 LE`, with reserved 0x0000 / 0xFFFF folded to
     * 0x0001 / 0xFFFE.
     */
    fun transportCode(key: ByteArray, payloadType: Int, payload: ByteArray): Int {
        val input = ByteArray(1 + payload.size)
        input[0] = payloadType.toByte()
        payload.copyInto(input, 1)
        val mac = HmacSha256.digest(key, input)
        // Little-endian: MAC bytes 34 12 give 0x1234.
        val code = (mac[0].toInt() and 0xFF) or ((mac[1].toInt() and 0xFF) shl 8)
        return when (code) {
            0x0000 -> 0x0001
            0xFFFF -> 0xFFFE
            else -> code
        }
    }
}
