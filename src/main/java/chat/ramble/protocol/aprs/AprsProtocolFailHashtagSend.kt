/*
 * Marks the given hashtag row FAILED in the store with a fixed disconnect reason, and transmits
 * nothing.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.SendState

/**
 * Fail a hashtag publish because the radio went away before it could be sent.
 */
internal suspend fun AprsProtocol.failHashtagSend(rowId: String) {
    store.updateSendState(rowId, SendState.FAILED, null, "Not sent: the radio disconnected")
}
