/*
 * Whether an assignment sits in one of the live-channel slots, which are not written to the node.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.protocol.LiveChannels

internal val ChannelAssignment.isLive: Boolean
    get() = LiveChannels.isLive(slotIndex)
