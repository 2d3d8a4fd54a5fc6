/*
 * Maps one send-state change of a pending message to a DeliveryOutcome. The relay rows are used to
 * count transmissions only when the message ended up repeated or delivered.
 */
package chat.ramble.domain.model

/**
 * Pure classification helper for an observed message state transition.
 *
 * Returns `null` for transitions that aren't a terminal outcome (e.g.
 * SENDING -> SENDING, or any transition that doesn't start from SENDING
 * or UNCONFIRMED).
 *
 * @param before the state before the transition.
 * @param after the state after the transition.
 * @param relays the relay rows for this message, used to tell how many
 *   transmissions preceded the first repeat.
 */
object DeliveryOutcomes {
    fun classify(
        before: SendState,
        after: SendState,
        relays: List<RelayInfo>,
    ): DeliveryOutcome? {
        val wasPending = before == SendState.SENDING || before == SendState.UNCONFIRMED
        if (!wasPending) return null

        return when (after) {
            SendState.REPEATED, SendState.DELIVERED -> {
                val firstTryRepeat = firstRepeatTxAttempts(relays)
                when {
                    firstTryRepeat == null -> DeliveryOutcome.UNKNOWN_TRIES
                    firstTryRepeat == 1 -> DeliveryOutcome.FIRST_TRY
                    // A count of zero or below falls through to the else branch and is treated as
                    // unknown.
                    firstTryRepeat > 1 -> DeliveryOutcome.RETRIED
                    else -> DeliveryOutcome.UNKNOWN_TRIES
                }
            }
            // Reaching SENT or FAILED from a pending state without a peer echo counts as a
            // failure.
            SendState.SENT, SendState.FAILED -> DeliveryOutcome.FAILED
            else -> null
        }
    }
}
