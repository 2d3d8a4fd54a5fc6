/*
 * Records one pin of a contact in a conversation, optionally hidden.
 */
package chat.ramble.domain.model

data class ContactPin(
    val contactId: String,
    val conversationKey: String,
    val type: PinType,
    val hiddenAtMs: Long? = null,
)
