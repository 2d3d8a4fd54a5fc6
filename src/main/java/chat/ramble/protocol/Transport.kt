package chat.ramble.protocol

import kotlinx.coroutines.flow.Flow

/**
 * The link that moves bytes to and from a radio.
 */
interface Transport {
    /** Opens the link. */
    suspend fun connect()

    /** Closes the link. */
    suspend fun disconnect()

    /** Sends bytes to the radio. */
    suspend fun send(bytes: ByteArray)

    /** Bytes received from the radio. */
    val incomingBytes: Flow<ByteArray>

    /** Whether the link is up. */
    val isConnected: Boolean

    /**
     * Whether each chunk of [incomingBytes] is a complete frame. False (the default) means a byte
     * stream that must be reassembled into frames.
     */
    val framesAreSelfDelimited: Boolean get() = false

    /** Whether the app has to send its own keepalive over this link; false by default. */
    val needsAppKeepalive: Boolean get() = false

    /** Local-clock ms of the last byte received; 0 by default. */
    val lastDataReceivedMs: Long get() = 0L

    /** Called when the bulk sync after connecting is done; a no-op by default. */
    fun onBulkSyncComplete() {}
}
