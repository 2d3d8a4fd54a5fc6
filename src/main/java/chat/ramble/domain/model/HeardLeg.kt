/*
 * Three plain enum values with no fields or behaviour of their own.
 */
package chat.ramble.domain.model

enum class HeardLeg {
    INBOUND,

    OUTBOUND,

    BACK,
}
