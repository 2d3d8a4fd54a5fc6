/*
 * Lists the delivery states an outgoing message can hold.
 */
package chat.ramble.domain.model

/** Delivery state of an outgoing message. */
enum class SendState {
    NONE,
    SENDING,
    SENT,
    REPEATED,
    DELIVERED,
    FAILED,
    UNCONFIRMED,
}
