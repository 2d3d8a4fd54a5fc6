/*
 * Converts Curve25519 private keys into Ed25519 signing keys, signs messages with them, and lays
 * out the byte buffer that packet signatures cover. signingKey must run first. The SigningKey it
 * returns holds a scalar and public key that match each other, and sign needs both: the scalar
 * drives the nonce and S, and the public key is hashed into the challenge. signingBuffer only
 * formats bytes and shares no state with the other two.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.protocol.meshcore.Sha512

/**
 * XEdDSA signatures over Meshtastic node keys. Curve25519 private keys are
 * converted to Ed25519 signing keys:
 *  - private: clear the three low bits of key[0], clear bit 7 and set bit 6 of
 *    key[31] -> signing scalar.
 *  - public: the Ed25519 basepoint multiple of that scalar; if its sign bit is
 *    set, the scalar is negated mod L so the public key's sign bit is clear.
 */
object XEdDSA {

    const val SIGNATURE_SIZE = 64

    /** Ed25519 signing scalar and its public key. */
    class SigningKey(internal val edPrivate: ByteArray, val edPublic: ByteArray)

    /**
     * Converts a Meshtastic 32-byte Curve25519 private key into an Ed25519
     * signing key (the XEdDSA private half).
     */
    fun signingKey(curvePrivate: ByteArray): SigningKey {
        require(curvePrivate.size == 32) { "Curve25519 private key must be 32 bytes" }
        /**
         * Work on a copy so that clamping and negation never change the caller's key array.
         */
        val a = curvePrivate.copyOf()
        a[0] = (a[0].toInt() and 0xF8).toByte() // clear the three low scalar bits
        a[31] = ((a[31].toInt() and 0x7F) or 0x40).toByte() // high bit off, bit 6 on
        val aPublic = Ed25519.scalarMultBase(a)
        /**
         * Bit 7 of the last encoded byte is the point's sign bit. When it is already clear, the
         * clamped scalar is kept unchanged.
         */
        if ((aPublic[31].toInt() and 0x80) == 0) return SigningKey(a, aPublic)
        // Negate the scalar so the public key's sign bit is zero.
        val negated = Ed25519.negateModL(a)
        /**
         * The public key is recomputed from the negated scalar, so the stored pair always matches.
         */
        return SigningKey(negated, Ed25519.scalarMultBase(negated))
    }

    /**
     * Signs [msg] with [key]. The nonce is derived from the upper half of the
     * SHA-512 of the private scalar, the message and the 32-byte [z].
     */
    fun sign(key: SigningKey, msg: ByteArray, z: ByteArray): ByteArray {
        require(z.size == 32) { "z must be 32 bytes" }
        val a = key.edPrivate
        // The prefix is the upper 32 bytes of SHA-512 over the final, possibly negated, scalar.
        // The same key therefore always yields the same prefix.
        val prefix = Sha512.digest(a).copyOfRange(32, 64)
        // Because z is hashed into the nonce, two signatures of one message with different z
        // values use different nonces.
        val r = Ed25519.reduce(Sha512.digest(prefix + msg + z))
        val rEncoded = Ed25519.scalarMultBase(r)
        // The challenge hashes R, then the public key, then the message, in that order. A verifier
        // must hash the same 96+ bytes to agree.
        val k = Ed25519.reduce(Sha512.digest(rEncoded + key.edPublic + msg))
        val s = Ed25519.mulAdd(k, a, r)
        // The result is 32 bytes of R followed by 32 bytes of S, which is SIGNATURE_SIZE.
        return rEncoded + s
    }

    /**
     * Builds the buffer that packet signatures cover: a version byte, then
     * from, id, to, portnum, requestId, replyId, emoji and bitfield (0 if
     * absent) as 32-bit little-endian values, a flags byte (want_response,
     * bitfield present), and finally the payload.
     */
    fun signingBuffer(
        from: Long,
        id: Long,
        to: Long,
        portnum: Int,
        requestId: Long,
        replyId: Long,
        emoji: Long,
        bitfield: Long?,
        wantResponse: Boolean,
        payload: ByteArray,
    ): ByteArray {
        // The layout is one version byte, eight 4-byte fields, one flags byte, then the payload.
        // For example, a 10-byte payload gives 44 bytes.
        val out = ByteArray(1 + 4 * 8 + 1 + payload.size)
        var i = 0
        out[i++] = SIGNING_VERSION.toByte() // signing-input version byte

        // Each Long keeps only its low 32 bits. An absent bitfield is written as 0, and only the
        // flags byte tells it apart from a real 0.
        for (v in longArrayOf(from, id, to, portnum.toLong(), requestId, replyId, emoji, bitfield ?: 0L)) {
            for (b in 0 until 4) {
                // Bytes are written least significant first, so 0x12345678 becomes 78 56 34 12.
                out[i++] = (v ushr (8 * b)).toByte()
            }
        }

        var flags = 0
        if (wantResponse) flags = flags or FLAG_WANT_RESPONSE
        if (bitfield != null) flags = flags or FLAG_HAS_BITFIELD
        out[i++] = flags.toByte()
        // The payload starts at offset 34, immediately after the flags byte.
        payload.copyInto(out, i)
        return out
    }

    // --- internals ---

    /** Version byte leading the signing buffer. */
    private const val SIGNING_VERSION = 1

    /**
     * The flag values are separate bits, so both can be set together, giving 3.
     */
    private const val FLAG_WANT_RESPONSE = 1
    private const val FLAG_HAS_BITFIELD = 2
}
