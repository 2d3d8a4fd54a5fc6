package chat.ramble.viewmodel

/**
 * A channel row's liveness marker, derived once from [ChannelListItem].
 */
enum class ChannelState {
    /** Not carried by the connected node. */
    DISCONNECTED,
    /** Carried, but only known from live packets. */
    LIVE,
    /** No marker — a normal bound/on-device channel. */
    REGULAR,
}
