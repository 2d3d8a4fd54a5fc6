/*
 * Maps slot states to wire integers; unrecognised values decode as ERROR.
 */
package chat.ramble.protocol.multinode

/** Runtime state of a slot. */
enum class RmnSlotState(val wire: Int) {
    STARTING(0),
    RUNNING(1),
    PAUSED(2),
    ERROR(3);

    companion object {
        fun of(v: Int) = entries.firstOrNull { it.wire == v } ?: ERROR
    }
}
