/*
 * One DM thread's unread count, keyed by the contact on the other end.
 */
package chat.ramble.viewmodel

data class DmUnreadCount(val contactId: String, val count: Int)
