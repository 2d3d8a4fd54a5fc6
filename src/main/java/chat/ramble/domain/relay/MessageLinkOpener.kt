/*
 * Turns a message link into navigation: the URL is parsed, then resolved against local messages,
 * and only a found message leads to a request to open its channel at that message.
 */
package chat.ramble.domain.relay

import chat.ramble.notification.PendingChatNavigation
import chat.ramble.util.MessageLinks

/**
 * Resolves a message link and opens the conversation holding the message.
 *
 * Returns false when the link can't be parsed or doesn't resolve against the
 * messages stored on this device, so the caller can tell the user. Returning
 * false is an expected outcome, not an error.
 */
class MessageLinkOpener(
    private val resolver: MessageLinkResolver,
    private val pendingChatNavigation: PendingChatNavigation,
) {
    /** [url] is a Ramble message link. Returns true when it was handled. */
    suspend fun open(url: String): Boolean {
        // An unparseable URL stops here and never reaches the resolver.
        val ref = MessageLinks.parse(url) ?: return false
        // The resolver may answer from its caches, so repeating a link can return without a
        // rescan.
        val message = resolver.resolve(ref) ?: return false
        // Open the message's channel with no peer hint, scrolled to the message.
        pendingChatNavigation.request(message.channelId, null, message.id)
        return true
    }
}
