/*
 * Sets the stored row's send state to FAILED, clears its time and stores a fixed error text.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.SendState

/** Marks a send as failed because the radio disconnected. */
internal suspend fun AprsProtocol.failDisconnectedSend(rowId: String) {
    store.updateSendState(rowId, SendState.FAILED, atMs = null, error = "Not sent: the radio disconnected")
}
