/*
 * Decides how many position precision bits an outgoing position may carry on a channel. maxBitsFor
 * combines the key check with the firmware check, and isBitsAllowed and clamp both compare against
 * its result.
 */
package chat.ramble.protocol.meshtastic

/**
 * Limits on outgoing position precision.
 *
 * Channels whose traffic is publicly decryptable (no PSK, a one-byte PSK or
 * the default key) are limited to [MAX_BITS_PUBLIC_KEY] unless the firmware
 * [predatesClamp]; all other channels allow up to [MAX_BITS_PRIVATE_KEY].
 */
object PositionPrecisionLimits {

    const val MAX_BITS_PUBLIC_KEY = 15
    const val MAX_BITS_PRIVATE_KEY = 32

    /** The expanded default channel key, as key index 1 expands to it. */
    private val DEFAULT_PSK_EXPANDED = MeshtasticChannelCipher.expandKey(byteArrayOf(1))!!

    /** True when anyone reading the channel traffic holds a usable key. */
    fun isPubliclyDecryptable(psk: ByteArray?): Boolean {
        if (psk == null || psk.isEmpty()) return true
        if (psk.size == 1) return true // a one-byte PSK is treated as a default-key index
        // A key of any other length counts as private.
        if (psk.size != DEFAULT_PSK_EXPANDED.size) return false
        // only the first size - 1 bytes are compared
        for (i in 0 until DEFAULT_PSK_EXPANDED.size - 1) {
            if (psk[i] != DEFAULT_PSK_EXPANDED[i]) return false
        }
        return true
    }

    /**
     * True when [firmwareVersion] parses as a version below 2.8. Missing or
     * unparsable versions are not treated as older.
     */
    fun predatesClamp(firmwareVersion: String?): Boolean {
        if (firmwareVersion == null) return false
        val parts = firmwareVersion.trim().removePrefix("v").split('.')
        val major = parts.getOrNull(0)?.toIntOrNull() ?: return false
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: return false
        // For example "v2.7.3" gives 2 and 7 and returns true, "2.8.0" returns false, and "3"
        // returns false because it has no minor part.
        return major < 2 || (major == 2 && minor < 8)
    }

    /**
     * Precision is limited to 15 bits only when the key is public and the firmware is not older
     * than 2.8; an empty key with firmware "2.7.1" therefore gets 32.
     */
    fun maxBitsFor(psk: ByteArray?, firmwareVersion: String? = null): Int =
        if (isPubliclyDecryptable(psk) && !predatesClamp(firmwareVersion)) {
            MAX_BITS_PUBLIC_KEY
        } else {
            MAX_BITS_PRIVATE_KEY
        }

    fun isBitsAllowed(bits: Int, psk: ByteArray?, firmwareVersion: String? = null): Boolean =
        bits <= maxBitsFor(psk, firmwareVersion)

    /**
     * Only lowers the value; a request of 20 bits on a public channel becomes 15, while values at
     * or below the limit pass unchanged.
     */
    fun clamp(bits: Int, psk: ByteArray?, firmwareVersion: String? = null): Int =
        bits.coerceAtMost(maxBitsFor(psk, firmwareVersion))
}
