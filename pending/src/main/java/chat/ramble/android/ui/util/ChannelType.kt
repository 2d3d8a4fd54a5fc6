/*
 * The channel chrome taxonomy under the name the chat header uses: ChannelType is ChannelCategory,
 * and channelType classifies a channel that is not flagged network-public.
 */
package chat.ramble.android.ui.util

import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelCategory
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.classifyChannel

typealias ChannelType = ChannelCategory

/** The [ChannelType] of [channel] on a [protocol] node. */
fun channelType(channel: Channel, protocol: NodeProtocol): ChannelType = classifyChannel(channel, protocol)
