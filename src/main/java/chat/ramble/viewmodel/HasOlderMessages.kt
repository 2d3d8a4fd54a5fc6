/*
 * Reports whether any chat item is stamped strictly before the window start.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChatItem

private suspend fun hasOlderMessages(
  items: List<ChatItem>,
  windowStartMs: Long,
): Boolean =
  if (items.isEmpty()) {
    false
  } else {
    // An item stamped exactly at windowStartMs does not count.
    items.any { item -> item.timestampMs < windowStartMs }
  }
