/*
 * Gives a fixed notice for APRS contacts and null for null or non-APRS contacts.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.aprs.AprsDeviceId

/**
 * Notice shown for APRS contacts whose hardware model is not the APZRMB device.
 */
internal fun reactionsUnsupportedNotice(contact: Contact?): String? =
    contact?.takeIf {
        // A contact whose hardware model equals the described APZRMB id gets null instead.
        it.protocol == NodeProtocol.APRS && it.hardwareModel != AprsDeviceId.describe("APZRMB")
    }?.let { "Reactions are not supported by classic APRS stations." }
