/*
 * Shared string keys: the notification channel id, and the action and extra names that tap and
 * reaction intents carry to their receivers.
 */
package chat.ramble.notification

internal const val CHANNEL_ID = "ramble_messages"

const val ACTION_NOTIF_REACT = "chat.ramble.notif.REACT"
const val EXTRA_NOTIF_REACT_EMOJI = "chat.ramble.notif.emoji"
const val EXTRA_NOTIF_REACT_MESSAGE_ID = "chat.ramble.notif.messageId"
const val EXTRA_NOTIF_REACT_NOTIF_ID = "chat.ramble.notif.notifId"
const val EXTRA_NOTIF_CHANNEL_ID = "chat.ramble.notif.channelId"
const val EXTRA_NOTIF_DM_CONTACT_ID = "chat.ramble.notif.dmContactId"
