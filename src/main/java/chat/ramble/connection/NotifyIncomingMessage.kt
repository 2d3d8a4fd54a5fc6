/*
 * Decides whether an incoming message should raise a notification, and posts it. Channel messages
 * are checked against the channel's notification level. A mention of this node's own identity, or
 * a reply to one of our outgoing messages, counts as directed traffic. Direct messages post
 * without any level check. A message with neither a channel id nor a DM contact id posts nothing.
 */
package chat.ramble.connection

import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.shouldNotify
import chat.ramble.util.Mentions
import chat.ramble.util.MessageImages

internal class NotifyIncomingMessage(
  private val msg: Message,
  private val nodeManager: NodeManager,
  private val nodeId: String
) {

  suspend fun invoke() {
      // Route notification
      if (msg.channelId != null) {
          val channel = nodeManager.networkChannelRepository.getById(msg.channelId)
          // A message whose channel is not found in the repository is treated as having level ALL.
          val level = channel?.notificationLevel ?: ChannelNotificationLevel.ALL
          val slot = nodeManager.slotForNode(nodeId)
          // Mention matching needs this node's session identity; with no slot or no attached node,
          // the message counts as not mentioning us.
          val isMention = slot?.node?.let { session ->
              Mentions.mentionsSelf(
                  msg.body,
                  session.shortName,
                  session.longName,
                  session.protocol,
                  session.hexId
              )
          } ?: false
          // A reply to one of our own messages counts only when there was no mention
          val isReply = if (isMention) false else msg.replyToId?.let { replyId ->
              nodeManager.messageRepository.getById(replyId)?.isOutgoing
          } ?: false
          if (level.shouldNotify(isMention || isReply)) {
              // The network channel's stored channelId points into a second repository, whose name
              // titles the notification; if either lookup misses, the title falls back to Unknown
              // Channel.
              val network = if (channel?.channelId != null) {
                  nodeManager.channelRepository.getById(channel.channelId)
              } else {
                  null
              }
              val sender = nodeManager.contactRepository.getById(msg.fromContactId)
              nodeManager.notificationManager.postMessageNotification(
                  network?.name ?: "Unknown Channel",
                  sender?.displayName ?: "Unknown",
                  MessageImages.previewText(msg.body),
                  msg.channelId,
                  null,
                  msg.id
              )
          }
      } else if (msg.dmContactId != null) {
          // For a direct message the channel argument stays null and the DM contact id fills the
          // next slot, so the two kinds of notification are told apart.
          val sender = nodeManager.contactRepository.getById(msg.fromContactId)
          nodeManager.notificationManager.postMessageNotification(
              "Direct Message",
              sender?.displayName ?: "Unknown",
              MessageImages.previewText(msg.body),
              null,
              msg.dmContactId,
              msg.id
          )
      }
  }
}
