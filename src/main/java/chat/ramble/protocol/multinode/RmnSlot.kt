/*
 * Holds one slot's runtime record and converts it to and from a tagged binary form through
 * RmnWriter and RmnReader. write emits tags 1 to 11, nesting the config as message 4. read walks
 * tags until the reader signals the end, keeping defaults for absent ones. Equality, hashing and
 * text form are overridden so that byte arrays count by content.
 */
package chat.ramble.protocol.multinode

/**
 * Runtime state of one slot.
 */
data class RmnSlot(
    val slotUid: Long,
    val index: Int,
    val enabled: Boolean,
    val config: RmnSlotConfig,
    val publicKey: ByteArray = ByteArray(0),
    val nodeNum: Long = 0,
    val appliedTxDbm: Int = 0,
    val state: RmnSlotState = RmnSlotState.RUNNING,
    val errorMessage: String = "",
    val createdUnixMs: Long = 0,
    val lastBoundClientIds: List<ByteArray> = emptyList(),
) {
    /**
     * This value is derived on every access and never encoded, so a slot whose config has no radio
     * reports UNSPECIFIED.
     */
    val protocol: RmnProtocol
        get() = config.radio?.protocol ?: RmnProtocol.UNSPECIFIED

    internal fun write(w: RmnWriter) {
        w.fixed64(1, slotUid); w.uint(2, index); w.bool(3, enabled)
        // RmnSlotConfig.write runs against the nested writer passed to this lambda, so the config
        // lands inside tag 4.
        w.message(4) { config.write(this) }
        w.bytes(5, publicKey); w.uint(6, nodeNum); w.int32(7, appliedTxDbm)
        w.uint(8, state.wire); w.string(9, errorMessage); w.uint(10, createdUnixMs)
        // An empty list writes no tag 11; two ids write two tag-11 entries, which read collects
        // back in the same order.
        lastBoundClientIds.forEach { w.bytes(11, it) }
    }

    // ByteArray fields break default data-class equality; compare by content.
    override fun equals(other: Any?): Boolean {
        // List order matters: the same ids in a different order compare unequal. The size check
        // keeps the index loop in range.
        if (other !is RmnSlot) return false
        return slotUid == other.slotUid
            && index == other.index
            && enabled == other.enabled
            && config == other.config
            && publicKey.contentEquals(other.publicKey)
            && nodeNum == other.nodeNum
            && appliedTxDbm == other.appliedTxDbm
            && state == other.state
            && errorMessage == other.errorMessage
            && createdUnixMs == other.createdUnixMs
            && lastBoundClientIds.size == other.lastBoundClientIds.size
            && lastBoundClientIds.indices.all { lastBoundClientIds[it].contentEquals(other.lastBoundClientIds[it]) }
    }

    override fun hashCode(): Int {
        // Content hashes for the arrays keep slots that are equal under equals on the same hash.
        return listOf(slotUid, index, enabled, config, publicKey.contentHashCode(), nodeNum, appliedTxDbm,
            state, errorMessage, createdUnixMs, lastBoundClientIds.map { it.contentHashCode() }).hashCode()
    }

    override fun toString(): String {
        return "RmnSlot(slotUid=$slotUid, index=$index, enabled=$enabled, config=$config" +
            ", publicKey=${publicKey.contentToString()}, nodeNum=$nodeNum, appliedTxDbm=$appliedTxDbm" +
            ", state=$state, errorMessage=$errorMessage, createdUnixMs=$createdUnixMs" +
            ", lastBoundClientIds=$lastBoundClientIds)"
    }

    companion object {
        fun read(b: ByteArray): RmnSlot {
            // Each local starts at the constructor default, so a tag missing from the input leaves
            // that default.
            var slotUid = 0L; var index = 0; var enabled = false
            var config = RmnSlotConfig(); var publicKey = ByteArray(0)
            var nodeNum = 0L; var appliedTxDbm = 0
            var state = RmnSlotState.RUNNING; var errorMessage = ""
            var createdUnixMs = 0L; val boundIds = ArrayList<ByteArray>()
            val r = RmnReader(b)
            while (true) {
                val n = r.next()
                // A negative tag ends the input. Unknown tags are skipped, and a repeated
                // single-value tag keeps the last value.
                if (n < 0) break
                when (n) {
                    1 -> slotUid = r.fixed64()
                    2 -> index = r.int()
                    3 -> enabled = r.bool()
                    4 -> config = RmnSlotConfig.read(r.bytes())
                    5 -> publicKey = r.bytes()
                    6 -> nodeNum = r.uint32()
                    7 -> appliedTxDbm = r.int()
                    // A state number that matches no entry decodes as ERROR.
                    8 -> state = RmnSlotState.of(r.int())
                    9 -> errorMessage = r.string()
                    10 -> createdUnixMs = r.varint()
                    11 -> boundIds += r.bytes()
                    else -> r.skip()
                }
            }
            return RmnSlot(slotUid, index, enabled, config, publicKey, nodeNum,
                appliedTxDbm, state, errorMessage, createdUnixMs, boundIds)
        }
    }
}
