package chat.ramble.protocol

/**
 * A channel carried by a share link: its name and its key as display text (`""` when the link
 * carries no key).
 */
data class SharedChannel(val name: String, val keyText: String)
