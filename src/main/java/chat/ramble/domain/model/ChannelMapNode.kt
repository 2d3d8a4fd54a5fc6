/*
 * Pairs a contact with its map state: whether it is stale and where it sits in a stack of markers
 * at the same spot.
 */
package chat.ramble.domain.model

data class ChannelMapNode(
    val contact: Contact,
    val isStale: Boolean,
    val stackIndex: Int = 0,
    val stackSize: Int = 1,
) {
    /**
     * Joins every field that affects how the marker is drawn, so nodes with equal signatures draw
     * alike; a null position prints as null,null.
     */
    val markerSignature: String
        get() = buildString {
            append(contact.id).append('|')
            append(contact.hexUserId).append('|')
            append(contact.position?.latitude).append(',').append(contact.position?.longitude).append('|')
            append(isStale).append('|')
            append(stackIndex).append('/').append(stackSize).append('|')
            append(contact.avatarLabel).append('|')
            append(contact.category).append('|')
            append(contact.protocol).append('|')
            append(contact.role).append('|')
            append(contact.isFavorite).append('|')
            append(contact.isBlocked)
        }
}
