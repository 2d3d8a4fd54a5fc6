/*
 * Maps error names to fixed wire integers.
 */
package chat.ramble.protocol.multinode

/** Error codes with their wire values; unknown values map to INTERNAL. */
enum class RmnErrorCode(val wire: Int) {
    OK(0), UNSUPPORTED(1), INVALID_ARGUMENT(2), BUSY(3), NOT_AUTHENTICATED(4),
    UNKNOWN_SLOT(5), VALIDATION_FAILED(6), DUPLICATE_NETWORK(7), NO_FREE_SLOT(8),
    REGION_FORBIDS(9), STORAGE_FULL(10), TEXT_TOO_LONG(11), UNKNOWN_CONTACT(12),
    NO_KEY(13), DUTY_CYCLE(14), QUEUE_FULL(15), SLOT_PAUSED(16),
    INTERNAL(99);
    /**
     * For example, of(7) gives DUPLICATE_NETWORK, while of(42) matches no entry and gives
     * INTERNAL, just like of(99).
     */
    companion object { fun of(v: Int) = entries.firstOrNull { it.wire == v } ?: INTERNAL }
}
