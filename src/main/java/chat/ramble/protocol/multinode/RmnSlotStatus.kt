/*
 * Holds one slot's radio and queue counters and converts them to and from a tagged field encoding.
 * write emits each property under a fixed field number, and read walks the tags in whatever order
 * they arrive and rebuilds the value. Fields missing from the input keep their zero defaults and
 * unrecognized tags are skipped, so both sides must agree on numbers 1 to 12.
 */
package chat.ramble.protocol.multinode

/** Per-slot status. */
data class RmnSlotStatus(
    val slotUid: Long,
    val channelUtilPct: Float = 0f,
    val airUtilTxPct: Float = 0f,
    val noiseFloorDbm: Int = 0,
    val listenDutyPct: Float = 0f,
    val rxPackets: Int = 0,
    val rxBadCrc: Int = 0,
    val rxDuplicates: Int = 0,
    val txPackets: Int = 0,
    val txFailed: Int = 0,
    val dutyBudgetRemainingPct: Float = 0f,
    val queueDepth: Int = 0,
) {
    /**
     * read uses these field numbers to route each value back to its property, so renumbering only
     * one side breaks round trips.
     */
    internal fun write(w: RmnWriter) {
        w.fixed64(1, slotUid)
        w.float(2, channelUtilPct)
        w.float(3, airUtilTxPct)
        w.sint(4, noiseFloorDbm)
        w.float(5, listenDutyPct)
        w.uint(6, rxPackets)
        w.uint(7, rxBadCrc)
        w.uint(8, rxDuplicates)
        w.uint(9, txPackets)
        w.uint(10, txFailed)
        w.float(11, dutyBudgetRemainingPct)
        w.uint(12, queueDepth)
    }

    companion object {
        fun read(b: ByteArray): RmnSlotStatus {
            // Starting from the defaults keeps absent fields at zero; each tag replaces one field,
            // so a repeated tag keeps its last value.
            var s = RmnSlotStatus(slotUid = 0)
            val r = RmnReader(b)
            while (true) {
                val next = r.next()
                // A negative tag marks the end of the input
                if (next < 0) return s
                when (next) {
                    1 -> s = s.copy(slotUid = r.fixed64())
                    2 -> s = s.copy(channelUtilPct = r.float())
                    3 -> s = s.copy(airUtilTxPct = r.float())
                    4 -> s = s.copy(noiseFloorDbm = r.sint())
                    5 -> s = s.copy(listenDutyPct = r.float())
                    6 -> s = s.copy(rxPackets = r.int())
                    7 -> s = s.copy(rxBadCrc = r.int())
                    8 -> s = s.copy(rxDuplicates = r.int())
                    9 -> s = s.copy(txPackets = r.int())
                    10 -> s = s.copy(txFailed = r.int())
                    11 -> s = s.copy(dutyBudgetRemainingPct = r.float())
                    12 -> s = s.copy(queueDepth = r.int())
                    else -> r.skip()
                }
            }
        }
    }
}
