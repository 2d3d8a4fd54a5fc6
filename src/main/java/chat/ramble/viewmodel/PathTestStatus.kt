package chat.ramble.viewmodel

/** UI state of an inline path test. */
sealed class PathTestStatus {
    /** Waiting for a reply. */
    object Testing : PathTestStatus()

    /** Reply received — [roundTripMs] is the round-trip time; [savedAsOutbound] tells whether
     *  the path was saved as outbound. */
    data class Confirmed(val roundTripMs: Long, val savedAsOutbound: Boolean) : PathTestStatus()

    /** No reply arrived in time. */
    object TimedOut : PathTestStatus()
}
