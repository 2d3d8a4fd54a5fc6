/*
 * The channel chrome taxonomy under the name the chat header uses: ChannelType is ChannelCategory,
 * channelType classifies a channel that is not flagged network-public, and icon is the glyph the
 * channel list shows for each type.
 */
package chat.ramble.android.ui.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Tag
import androidx.compose.ui.graphics.vector.ImageVector
import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelCategory
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.classifyChannel

typealias ChannelType = ChannelCategory

/** The [ChannelType] of [channel] on a [protocol] node. */
fun channelType(channel: Channel, protocol: NodeProtocol): ChannelType = classifyChannel(channel, protocol)

/** Globe for public, # for hashtag, lock for private channels. */
val ChannelType.icon: ImageVector
    get() = when (this) {
        ChannelType.PUBLIC -> Icons.Default.Public
        ChannelType.HASHTAG -> Icons.Default.Tag
        ChannelType.PRIVATE -> Icons.Default.Lock
    }
