/*
 * Holds one entry of a pinned stack, whose kind says which optional fields are filled: the
 * position and E7 fields, or a message with an image, or a message alone. key builds a string
 * identity from the fields that tell items of that kind apart.
 */
package chat.ramble.domain.model

import chat.ramble.util.MessageImage

data class PinnedItem(
    val kind: PinnedItemKind,
    val timestampMs: Long,
    val position: GeoPosition? = null,
    val latitudeE7: Int = 0,
    val longitudeE7: Int = 0,
    val message: Message? = null,
    val image: MessageImage? = null,
) {
    val key: String
        get() = when (kind) {
            PinnedItemKind.POSITION -> "p:$timestampMs:$latitudeE7:$longitudeE7"
            PinnedItemKind.IMAGE -> "i:${message?.id}:${image?.text?.hashCode()}"
            PinnedItemKind.TEXT -> "t:${message?.id}"
        }
}
