/*
 * Picks the pins that belong to one conversation key; a null key gives no pins.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactPin

internal fun pinsForConversation(
    list: List<ContactPin>,
    s: String?,
): List<ContactPin> = if (s == null) emptyList() else list.filter { it.conversationKey == s }
