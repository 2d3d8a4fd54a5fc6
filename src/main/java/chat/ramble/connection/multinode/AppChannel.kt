/*
 * Holds one app-decryptable channel as an immutable value keyed by slot index. Equality compares
 * the secret bytes by content, while precisionBits takes part in neither equality nor hashing.
 */
package chat.ramble.connection.multinode

/**
 * A channel the app can decrypt, either imported from the node's slot list or created in the app.
 * [index] is the channel slot index the table is keyed by. [cached] `false` leaves the channel out of
 * [AppChannelTable.watchedHashes].
 */
data class AppChannel(
    val index: Int,
    val name: String,
    /** The channel secret as configured. */
    val secret: ByteArray,
    val cached: Boolean = true,
    /** Position precision from channel metadata; null when unset. */
    val precisionBits: Int? = null,
) {
    // Secret compared by content; precisionBits takes no part in equality.
    override fun equals(other: Any?): Boolean =
        other is AppChannel && index == other.index && name == other.name &&
            secret.contentEquals(other.secret) && cached == other.cached

    /**
     * The hash skips cached, but equal objects still hash alike because equals also requires equal
     * index, name and secret.
     */
    override fun hashCode(): Int = (index * 31 + name.hashCode()) * 31 + secret.contentHashCode()
}
