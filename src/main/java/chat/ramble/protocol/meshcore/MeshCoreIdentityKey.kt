/*
 * Creates, checks and converts MeshCore identity keys. expandSeed turns a 32-byte seed into a
 * clamped 64-byte key, and isValidExpandedKey tests for the same clamped bits. The hex helpers
 * move that key to and from text, with parseValidHex refusing both malformed hex and keys missing
 * the clamp.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.util.HexCodec
import chat.ramble.util.secureRandomBytes

/**
 * MeshCore identity key import/export: the 128-character hex string of the
 * 64-byte Ed25519-expanded private key. Keys are checked structurally only
 * (scalar low 3 bits clear, bit 255 clear, bit 254 set).
 */
object MeshCoreIdentityKey {
    const val PUBLIC_KEY_BYTES = 32
    const val PRIVATE_KEY_BYTES = 64
    const val SEED_BYTES = 32
    const val PRIVATE_KEY_HEX_LENGTH = PRIVATE_KEY_BYTES * 2

    /** Generates a fresh identity from a random seed. */
    fun generate(): ByteArray = expandSeed(secureRandomBytes(SEED_BYTES))

    /** orlp keygen: expanded = H(seed); clamp scalar bits; set bit 254. */
    fun expandSeed(seed: ByteArray): ByteArray {
        require(seed.size == SEED_BYTES) {
            "MeshCore key seed must be $SEED_BYTES bytes, got ${seed.size}"
        }
        val expanded = Sha512.digest(seed)
        // Masking with 0xF8 clears bits 0..2 of byte 0. Byte 31 then has bit 7 cleared and bit 6
        // set, exactly what isValidExpandedKey tests, so every expanded seed passes it.
        expanded[0] = (expanded[0].toInt() and 0xF8).toByte()
        expanded[31] = (
            (expanded[31].toInt() and 0x3F) or
                0x40
        ).toByte()
        return expanded
    }

    /** The structural validity every MeshCore Ed25519 expanded key must have. */
    fun isValidExpandedKey(key: ByteArray): Boolean =
        key.size == PRIVATE_KEY_BYTES &&
            (key[0].toInt() and 0x07) == 0 &&
            (key[31].toInt() and 0x80) == 0 &&
            (key[31].toInt() and 0x40) != 0

    fun toHex(key: ByteArray): String = HexCodec.encode(key)

    /** Lenient parse: null on bad length/chars. */
    fun fromHex(hex: String): ByteArray? =
        HexCodec.decodeOrNull(hex)?.takeIf { it.size == PRIVATE_KEY_BYTES }

    /** Parses and structurally validates; null means the key is refused. */
    fun parseValidHex(hex: String): ByteArray? = fromHex(hex)?.takeIf { isValidExpandedKey(it) }
}
