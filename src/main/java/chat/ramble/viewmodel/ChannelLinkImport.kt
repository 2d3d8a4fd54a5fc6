package chat.ramble.viewmodel

import chat.ramble.protocol.SharedChannel

/**
 * Outcome of parsing and importing a channel link.
 *
 * @property channels The channels parsed from the link. Empty on failure.
 * @property error A user-facing error message if the link could not be used, or null on success.
 */
data class ChannelLinkImport(
    val channels: List<SharedChannel>,
    val error: String?
)
