/*
 * Turns pinned contacts into display stacks. Incoming messages become text or image items,
 * position samples become position items, and each contact's pin type decides which of these are
 * shown. buildPinnedStacks first groups messages by sender, then calls positionItems for each
 * contact. It keeps the newest PINNED_STACK_SIZE items per contact and orders the stacks by their
 * newest item.
 */
package chat.ramble.domain.model

import chat.ramble.util.MessageImage
import chat.ramble.util.MessageImages

/**
 * Number of most recent samples a POSITION stack keeps in positionHistory.
 */
const val PINNED_HISTORY_POSITIONS = 8
const val PINNED_STACK_SIZE = 3

internal fun buildPinnedStacks(
    pins: List<ContactPin>,
    contacts: List<Contact>,
    messages: List<Message>,
    histories: Map<String, List<PositionSample>> = emptyMap(),
): List<PinnedStack> {
    if (pins.isEmpty()) return emptyList()
    // If a contact has several pins, associateBy keeps the last one.
    val pinByContact = pins.associateBy { it.contactId }
    // Contacts without a pin are dropped here, so only pinned contacts are ever considered below.
    val contactsById = contacts.filter { it.id in pinByContact }.associateBy { it.id }
    if (contactsById.isEmpty()) return emptyList()

    val imagesByContact = HashMap<String, MutableList<PinnedItem>>()
    for (message in messages) {
        // Outgoing messages never appear, and only messages from pinned contacts are collected.
        if (message.isOutgoing) continue
        if (message.fromContactId !in contactsById) continue
        val images = imagesByContact.getOrPut(message.fromContactId) { mutableListOf() }
        val extracted = MessageImages.find(message.body)
        // A message with no images becomes one TEXT item unless its body is blank. A message with
        // N images becomes N IMAGE items that share its timestamp.
        if (extracted.isEmpty()) {
            if (message.body.isNotBlank()) {
                images.add(
                    PinnedItem(
                        kind = PinnedItemKind.TEXT,
                        timestampMs = message.timestampMs,
                        message = message,
                    )
                )
            }
        } else {
            for (image in extracted) {
                images.add(
                    PinnedItem(
                        kind = PinnedItemKind.IMAGE,
                        timestampMs = message.timestampMs,
                        message = message,
                        image = image,
                    )
                )
            }
        }
    }

    return contactsById.values
        .mapNotNull { contact ->
            val pin = pinByContact.getValue(contact.id)
            // Sorting ascending makes the last sample the newest, which positionItems and takeLast
            // rely on.
            val history = histories[contact.id].orEmpty().sortedBy { it.lastSeenMs }
            // Items are sorted newest first, and equal timestamps are broken by the higher
            // original index. For example, three images from one message at indexes 0, 1 and 2
            // come out in the order 2, 1, 0, and a current position appended last wins a tie.
            val items = when (pin.type) {
                PinType.POSITION -> positionItems(contact, history)
                PinType.IMAGES -> imagesByContact[contact.id].orEmpty()
                    .filter { it.kind == PinnedItemKind.IMAGE }
                PinType.ALL -> imagesByContact[contact.id].orEmpty() + positionItems(contact, history)
            }.withIndex().sortedWith(
                compareByDescending<IndexedValue<PinnedItem>> { it.value.timestampMs }
                    .thenByDescending { it.index },
            ).map { it.value }
                .take(PINNED_STACK_SIZE)
            // A contact with nothing to show gets no stack, so latest on the remaining stacks
            // never meets an empty list.
            if (items.isEmpty()) {
                null
            } else {
                // A stack is hidden when hiddenAtMs is set and its newest item is not newer than
                // it. With hiddenAtMs 1000, a newest item at 1000 stays hidden and one at 1001
                // shows again.
                PinnedStack(
                    contact = contact,
                    type = pin.type,
                    items = items,
                    positionHistory = if (pin.type == PinType.POSITION) {
                        history.takeLast(PINNED_HISTORY_POSITIONS)
                    } else {
                        emptyList()
                    },
                    hidden = pin.hiddenAtMs != null && items.first().timestampMs <= pin.hiddenAtMs,
                )
            }
        }
        .sortedByDescending { it.latest.timestampMs }
}

/**
 * Converts the samples in order, then appends the contact's current position as the newest item.
 * If the last sample has the same E7 coordinates, that sample is replaced instead of duplicated.
 */
private fun positionItems(contact: Contact, history: List<PositionSample>): List<PinnedItem> {
    val items = history.map { position ->
        PinnedItem(
            kind = PinnedItemKind.POSITION,
            timestampMs = position.lastSeenMs,
            position = GeoPosition(position.latitudeE7 * 1.0E-7, position.longitudeE7 * 1.0E-7, 0.0),
            latitudeE7 = position.latitudeE7,
            longitudeE7 = position.longitudeE7,
        )
    }.toMutableList()
    val current = contact.position ?: return items
    // Rounding to E7 integers lets the current position be compared exactly with the sample
    // values.
    val latitudeE7 = Math.rint(current.latitude * 1.0E7).toInt()
    val longitudeE7 = Math.rint(current.longitude * 1.0E7).toInt()
    val latest = items.lastOrNull()
    if (latest?.latitudeE7 == latitudeE7 && latest.longitudeE7 == longitudeE7) {
        items.removeAt(items.lastIndex)
    }
    // The timestamp falls back to the last sample's time, captured before any removal, and then to
    // 0.
    items += PinnedItem(
        kind = PinnedItemKind.POSITION,
        timestampMs = contact.positionUpdatedMs ?: latest?.timestampMs ?: 0L,
        position = current,
        latitudeE7 = latitudeE7,
        longitudeE7 = longitudeE7,
    )
    return items
}
