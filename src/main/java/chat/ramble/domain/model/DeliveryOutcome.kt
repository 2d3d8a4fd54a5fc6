/*
 * Names the four outcomes a pending outgoing message can end in; DeliveryOutcomes.classify assigns
 * them and DeliveryBucket keeps a count of each.
 */
package chat.ramble.domain.model

/**
 * Classification for the observed datapoint once a message leaves SENDING.
 *
 * [FIRST_TRY]: the peer echoed on the very first transmission.
 *
 * [RETRIED]: the peer echoed, but only after more than one transmission.
 *
 * [UNKNOWN_TRIES]: the message was repeated or delivered, but the number of
 * transmissions before the first repeat is not known.
 *
 * [FAILED]: terminal failure without a peer echo.
 */
enum class DeliveryOutcome {
    FIRST_TRY,
    RETRIED,
    UNKNOWN_TRIES,
    FAILED,
}
