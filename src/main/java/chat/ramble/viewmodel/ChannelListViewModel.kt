/*
 * Maps a row's protocol and slot to an optional send tag; the extension forwards to aprsSendTag.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol

/**
 * Optional send tag for the row:
 *  - `ALL` for slot 0 of an APRS network.
 *  - Null otherwise.
 */
val ChannelListItem.sendTag: String?
    get() = aprsSendTag(channel.protocol, slotIndex)

/** Protocol-level core of [sendTag]. */
fun aprsSendTag(
    protocol: NodeProtocol,
    slotIndex: Int?
): String? =
    when {
        protocol != NodeProtocol.APRS -> null
        // A null slot or any nonzero slot falls through to null.
        slotIndex == 0 -> "ALL"

        else -> null
    }
