/*
 * Lets a caller suspend until the transport records newly received data.
 */
package chat.ramble.connection

import chat.ramble.protocol.Transport
import kotlinx.coroutines.delay

/**
 * Wait until [Transport.lastDataReceivedMs] differs from [before],
 * polling every 250 ms.
 */
internal suspend fun awaitReply(transport: Transport, before: Long): Boolean {
    while (transport.lastDataReceivedMs == before) {
        delay(timeMillis = 250)
    }
    // Always true; with no change, waiting continues until cancelled.
    return true
}
