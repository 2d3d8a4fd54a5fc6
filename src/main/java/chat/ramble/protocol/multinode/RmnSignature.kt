/*
 * Maps signature check outcomes to wire integers and back by scanning the entries.
 */
package chat.ramble.protocol.multinode

/** Signature check result as carried on the wire; unknown values map to [NONE]. */
enum class RmnSignature(val wire: Int) {
    NONE(0),
    VALID(1),
    INVALID(2);

    companion object {
        fun of(v: Int): RmnSignature = entries.firstOrNull { it.wire == v } ?: NONE
    }
}
