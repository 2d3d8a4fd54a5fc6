/*
 * Holds a live channel's slot, name, secret and optional precision, with equality that compares
 * the secret byte by byte so that equal channels match in sets and maps.
 */
package chat.ramble.protocol

/**
 * A live channel identified by its slot [index] and [name], with its channel [secret].
 */
data class LiveChannel(
    val index: Int,
    val name: String,
    val secret: ByteArray,
    val precisionBits: Int? = null,
) {
    // The secret is compared by content, not by array reference.
    override fun equals(other: Any?): Boolean {
        if (other is LiveChannel) {
            // All four fields must match, and a null precisionBits equals only another null.
            if (index == other.index && name == other.name &&
                secret.contentEquals(other.secret) &&
                precisionBits == other.precisionBits
            ) {
                return true
            }
        }
        return false
    }

    // precisionBits is left out of the hash; equal channels still hash alike.
    override fun hashCode(): Int = (index * 31 + name.hashCode()) * 31 + secret.contentHashCode()
}
