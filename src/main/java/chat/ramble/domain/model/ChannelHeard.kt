/*
 * Pairs the lists of heard paths and heard pulses for a channel.
 */
package chat.ramble.domain.model

data class ChannelHeard(
    val paths: List<HeardPath>,
    val pulses: List<HeardPulse>,
)
