package chat.ramble.protocol.aprs

/**
 * An APRS hashtag channel occupying a numbered slot, with the key of its conversation.
 */
data class AprsHashtagChannel(
    /** Slot number of the channel. */
    val slot: Int,
    /** The hashtag name. */
    val name: String,
    /** Key of the conversation the channel belongs to. */
    val conversationKey: String,
) {

    /** Channel id derived from [name]. */
    val channelId: String
        get() = RambleFrame.channelId(name)
}
