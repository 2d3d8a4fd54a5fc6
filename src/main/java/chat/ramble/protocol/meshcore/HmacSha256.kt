/*
 * Computes an HMAC-SHA256 tag using the local Sha256. A key longer than the 64-byte block is
 * hashed first, then zero-padded and XORed into the inner and outer pads.
 */
package chat.ramble.protocol.meshcore

/**
 * Pure-Kotlin HMAC-SHA256 (RFC 2104) over [Sha256].
 */
object HmacSha256 {
    private const val BLOCK_SIZE = 64

    fun digest(key: ByteArray, data: ByteArray): ByteArray {
        var effectiveKey = key
        if (effectiveKey.size > BLOCK_SIZE) effectiveKey = Sha256.digest(effectiveKey)
        // Right-pad the (hashed or raw) key to the 64-byte block with zeros.
        effectiveKey = effectiveKey.copyOf(BLOCK_SIZE)
        val outer = ByteArray(BLOCK_SIZE) { (effectiveKey[it].toInt() xor 0x5C).toByte() }
        val inner = ByteArray(BLOCK_SIZE) { (effectiveKey[it].toInt() xor 0x36).toByte() }
        // The inner hash covers the inner pad followed by the message, and the outer hash then
        // wraps that 32-byte result.
        val innerHash = Sha256.digest(inner + data)
        return Sha256.digest(outer + innerHash)
    }
}
