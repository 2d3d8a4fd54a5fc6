/*
 * A share link holds either one contact or a protocol with its channels, and a sealed when covers
 * both.
 */
package chat.ramble.protocol

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol

sealed class ShareLink {
    data class AddContact(val contact: Contact) : ShareLink()
    data class AddChannels(val protocol: NodeProtocol, val channels: List<SharedChannel>) : ShareLink()
}
