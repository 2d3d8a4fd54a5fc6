package chat.ramble.domain.model

/** What an unread marker shows: a number when [count] is above 0, else a plain [dot] or nothing. */
data class UnreadBadge(
    val count: Int,
    val dot: Boolean,
) {
    companion object {
        val NONE = UnreadBadge(0, false)
    }
}
