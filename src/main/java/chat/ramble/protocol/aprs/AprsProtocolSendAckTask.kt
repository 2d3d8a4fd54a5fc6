/*
 * Sends an APRS acknowledgement from AprsEncoder.ack on the default path. Ordinary transmit errors
 * are written to the debug log, and cancellation is rethrown.
 */
package chat.ramble.protocol.aprs

import chat.ramble.debug.DebugLogEntry
import kotlinx.coroutines.CancellationException

/**
 * Fire an ACK for an inbound addressed message that requested one. Best-effort: a failed
 * transmit is logged rather than thrown, while cancellation still propagates.
 */
internal suspend fun AprsProtocol.sendAckTask(
    station: AprsTxStation,
    from: String,
    messageId: String,
) {
    try {
        transmit(station, AprsPath.DEFAULT, AprsEncoder.ack(from, messageId))
    } catch (e: CancellationException) {
        // This catch comes before the general one, so a cancelled coroutine stops instead of being
        // logged as an unsent ack.
        throw e
    } catch (e: Exception) {
        debugLog.log(
            nodeId, logName, DebugLogEntry.Direction.EVENT,
            "Ack to $from not sent: ${e.message}",
        )
    }
}
