/*
 * Returns the message as heard on its reception at index, taking that reception's signal values
 * and path when its path differs.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.allPathReceptions
import chat.ramble.domain.model.samePath

private fun pathMessage(message: Message?, index: Int): Message? {
    val reception = message?.allPathReceptions()?.getOrNull(index)
    // An out-of-range index or the same path returns the message unchanged.
    return if (
        message == null ||
        reception == null ||
        samePath(reception.pathNodeIds, message.pathNodeIds)
    ) {
        message
    } else {
        message.copy(
            rssi = reception.rssi,
            snr = reception.snr,
            pathNodeIds = reception.pathNodeIds,
        )
    }
}
