/*
 * Builds and opens MeshCore GRP_TXT payloads for one channel secret. buildGroupTextPayloadFromText
 * is the single encoder. The name-prefixing and packet-hash helpers all feed into it, and it
 * produces hash(1) | mac(2) | ciphertext. decryptGroupPayload and macThenDecrypt undo this in
 * order: they check the hash byte, then the MAC, and only then decrypt. A bad secret throws on the
 * build path but gives null on the open path, so a caller can try many channels against one
 * received payload.
 */
package chat.ramble.protocol.meshcore

/**
 * MeshCore's 1:N public channels use ONE 16-byte shared secret per channel:
 *
 * - AES-128 in ECB mode (block cipher), with a 2-byte MAC computed as
 *   `HMAC-SHA256(secret zero-padded to 32, ciphertext)[0..2]`.
 * - The channel hash is the first byte of `SHA256(channel secret)`.
 * - Plaintext = `timestamp(4 LE) | txt_type(1) | text`, where plain groups use
 *   TXT_TYPE_PLAIN, zero-padded to a whole AES block.
 */
internal object MeshCoreGroupCipher {
    /**
     * This is the smallest possible GRP_TXT payload: 1 hash byte + 2 MAC bytes + one 16-byte block
     * = 19. Every built payload is therefore long enough for payloadKey.
     */
    const val PAYLOAD_KEY_BYTES = 19
    /** MeshCore payload type byte for a public/private group text message. */
    const val PAYLOAD_TYPE_GRP_TXT = 0x05

    private const val CIPHER_BLOCK_SIZE = 16
    private const val CIPHER_MAC_SIZE = 2
    private const val MAX_HASH_SIZE = 8
    private const val PATH_HASH_SIZE = 1
    private const val PUB_KEY_SIZE = 32
    private const val CIPHER_KEY_SIZE = 16
    private const val TXT_TYPE_PLAIN = 0

    /** Returns the payload prefix that identifies one encrypted app group. */
    fun payloadKey(payload: ByteArray): ByteArray? =
        payload.takeIf { it.size >= PAYLOAD_KEY_BYTES }?.copyOf(PAYLOAD_KEY_BYTES)

    /** MeshCore's public channel hash is the first byte of SHA-256(secret). */
    fun channelHashByte(secret16: ByteArray): Byte {
        // Building and hashing both need exactly 16 bytes, so a 32-byte secret throws here.
        // decryptGroupPayload hashes such a secret itself instead of calling this.
        require(secret16.size == CIPHER_KEY_SIZE) {
            "channel secret must be $CIPHER_KEY_SIZE bytes, got ${secret16.size}"
        }
        return Sha256.digest(secret16)[0]
    }

    /**
     * Cross-implementation test vector: deterministic packet-hash result for protocol harnesses. This is
     * `Sha256(type | payload)` truncated to MAX_HASH_SIZE.
     */
    fun computePacketHash(
        secret16: ByteArray,
        senderName: String,
        text: String,
        unixSeconds: Int,
    ): ByteArray = computePacketHashRaw(secret16, "$senderName: $text", unixSeconds)

    /** Cross-implementation test vector: deterministic packet-hash result for protocol harnesses. */
    fun computePacketHashRaw(
        secret16: ByteArray,
        fullText: String,
        unixSeconds: Int,
    ): ByteArray {
        // The payload type byte 0x05 is prepended inside calculatePacketHash, so the same text,
        // secret and time always give the same 8 bytes.
        val payload = buildGroupTextPayloadFromText(secret16, fullText, unixSeconds)
        return calculatePacketHash(PAYLOAD_TYPE_GRP_TXT, payload)
    }

    /** Builds exact MeshCore GRP_TXT payload bytes for protocol tests. */
    fun buildGroupTextPayload(
        secret16: ByteArray,
        senderName: String,
        text: String,
        unixSeconds: Int,
    ): ByteArray = buildGroupTextPayloadFromText(secret16, "$senderName: $text", unixSeconds)

    /** Builds a payload from text that may already contain a firmware-style sender prefix. */
    fun buildGroupTextPayloadFromText(
        secret16: ByteArray,
        fullText: String,
        unixSeconds: Int,
    ): ByteArray {
        require(secret16.size == CIPHER_KEY_SIZE) {
            "channel secret must be $CIPHER_KEY_SIZE bytes, got ${secret16.size}"
        }
        val textBytes = fullText.encodeToByteArray()
        // timestamp + txt_type + text.
        val rawPayloadSize = 4 + 1 + textBytes.size
        val rawPayload =
            ByteArray(rawPayloadSize).also { buf ->
                buf[0] = (unixSeconds and 0xff).toByte()
                // The timestamp is little-endian: 0x01020304 becomes bytes 04 03 02 01. ushr with
                // the 0xff mask keeps a negative value from sign-filling.
                buf[1] = ((unixSeconds ushr 8) and 0xff).toByte()
                buf[2] = ((unixSeconds ushr 16) and 0xff).toByte()
                buf[3] = ((unixSeconds ushr 24) and 0xff).toByte()
                buf[4] = TXT_TYPE_PLAIN.toByte()
                textBytes.copyInto(buf, 5)
            }
        // Zero-pad up to a whole AES block; an already aligned payload stays as it is.
        val paddedSize = (rawPayload.size + CIPHER_BLOCK_SIZE - 1) / CIPHER_BLOCK_SIZE * CIPHER_BLOCK_SIZE
        val utf8 =
            if (paddedSize == rawPayload.size) {
                rawPayload
            } else {
                ByteArray(paddedSize).also { padded -> rawPayload.copyInto(padded, 0) }
            }
        val cipherText = Aes128.encryptEcb(secret16, utf8)
        // Bytes 16..31 stay zero, which matches the copyOf(32) that macThenDecrypt applies to a
        // 16-byte secret.
        val hmacKey = ByteArray(32).also { key -> secret16.copyInto(key, 0) }
        val mac = HmacSha256.digest(hmacKey, cipherText)
        return ByteArray(CIPHER_MAC_SIZE + cipherText.size + 1).also { payload ->
            payload[0] = channelHashByte(secret16)
            // Only the first two of the 32 HMAC bytes go into the payload, right after the hash
            // byte.
            mac.copyInto(payload, destinationOffset = 1, endIndex = CIPHER_MAC_SIZE)
            cipherText.copyInto(payload, destinationOffset = CIPHER_MAC_SIZE + 1)
        }
    }

    /** Decrypts a GRP_TXT channel envelope, returning null when it is not ours. */
    fun decryptGroupPayload(
        secret: ByteArray,
        payload: ByteArray,
    ): ByteArray? {
        // A 32-byte secret is accepted here. Its full length keys the HMAC, and its first 16 bytes
        // key AES in macThenDecrypt.
        if (secret.size != CIPHER_KEY_SIZE && secret.size != PUB_KEY_SIZE) {
            return null
        }
        // Needs at least one byte beyond the hash byte, and that first byte must match SHA-256 of
        // the whole secret. A foreign channel returns null before any HMAC work.
        if (payload.size <= PATH_HASH_SIZE || payload[0] != Sha256.digest(secret)[0]) {
            return null
        }
        return macThenDecrypt(secret, payload.copyOfRange(PATH_HASH_SIZE, payload.size))
    }

    /** Verifies firmware's truncated HMAC and then runs AES-ECB decryption. */
    fun macThenDecrypt(
        secret: ByteArray,
        envelope: ByteArray,
    ): ByteArray? {
        val cipherSize = envelope.size - CIPHER_MAC_SIZE
        // The ciphertext must be a positive multiple of 16. An 18-byte envelope leaves 16 and
        // passes; 17 leaves 15 and 2 leaves 0, and both return null.
        if (cipherSize <= 0 || cipherSize % CIPHER_BLOCK_SIZE != 0) {
            return null
        }
        val cipherText = envelope.copyOfRange(CIPHER_MAC_SIZE, envelope.size)
        val hmacKey = secret.copyOf(CIPHER_KEY_SIZE * 2)
        val mac = HmacSha256.digest(hmacKey, cipherText)
        // The MAC is compared before decrypting, so data that fails it never reaches AES. The
        // returned plaintext still carries its zero padding.
        if (mac[0] != envelope[0] || mac[1] != envelope[1]) {
            return null
        }
        val aesKey = secret.copyOf(CIPHER_KEY_SIZE)
        return Aes128.decryptEcb(aesKey, cipherText)
    }

    /**
     * Hashes the low byte of payloadType followed by the payload with SHA-256 and keeps the first
     * 8 bytes.
     */
    fun calculatePacketHash(
        payloadType: Int,
        payload: ByteArray,
    ): ByteArray {
        val hashInput =
            ByteArray(payload.size + 1).also { input ->
                input[0] = payloadType.toByte()
                payload.copyInto(input, destinationOffset = 1)
            }
        return Sha256.digest(hashInput).copyOf(MAX_HASH_SIZE)
    }
}
