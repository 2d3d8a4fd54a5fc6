/*
 * Wraps one record the node replays from its cache during sync as a single length-delimited field
 * whose number picks the kind; the numbers are those of the live RmnFromDevice messages. Each
 * kind's seq is the one its payload carries, so replayed and live records share one ordering.
 * Numbers it does not recognise become Unknown, which writes nothing.
 */
package chat.ramble.protocol.multinode

/** Cached record. oneof record { SendStatus status = 30; TraceResult trace = 31;
 * PathResult path = 32; DiscoverResult discover = 33; ContactUpdate contact_change = 40;
 * RxPacket rx = 50 }
 */
sealed class RmnCachedRecord {
    abstract val seq: Long

    data class Status(val status: RmnSendStatus) : RmnCachedRecord() {
        override val seq: Long get() = status.seq
    }
    data class Trace(val result: RmnTraceResult) : RmnCachedRecord() {
        override val seq: Long get() = result.seq
    }
    data class Path(val result: RmnPathResult) : RmnCachedRecord() {
        override val seq: Long get() = result.seq
    }
    data class Discover(val result: RmnDiscoverResult) : RmnCachedRecord() {
        override val seq: Long get() = result.seq
    }
    data class ContactChange(val update: RmnContactUpdate) : RmnCachedRecord() {
        override val seq: Long get() = update.seq
    }
    data class Rx(val packet: RmnRxPacket) : RmnCachedRecord() {
        override val seq: Long get() = packet.seq
    }
    /** A forward-compatible unknown oneof field. */
    data class Unknown(val unknownField: Int) : RmnCachedRecord() {
        override val seq: Long get() = 0L
    }

    internal fun write(w: RmnWriter) {
        when (val v = this) {
            is Status -> w.message(30) { v.status.write(this) }
            is Trace -> w.message(31) { v.result.write(this) }
            is Path -> w.message(32) { v.result.write(this) }
            is Discover -> w.message(33) { v.result.write(this) }
            is ContactChange -> w.message(40) { v.update.write(this) }
            is Rx -> w.message(50) { v.packet.write(this) }
            is Unknown -> {}
        }
    }

    companion object {
        fun read(b: ByteArray): RmnCachedRecord {
            var result: RmnCachedRecord = Unknown(0)
            val r = RmnReader(b)
            while (true) {
                val f = r.next(); if (f < 0) break
                // As in RmnFromDeviceCodec, fields that are not length-delimited are skipped and
                // the last length-delimited field wins.
                if (r.lastWire != RmnWireType.LEN) { r.skip(); continue }
                val body = r.bytes()
                result = when (f) {
                    30 -> Status(RmnSendStatus.read(body))
                    31 -> Trace(RmnTraceResult.read(body))
                    32 -> Path(RmnPathResult.read(body))
                    33 -> Discover(RmnDiscoverResult.read(body))
                    40 -> ContactChange(RmnContactUpdate.read(body))
                    50 -> Rx(RmnRxPacket.read(body))
                    else -> Unknown(f)
                }
            }
            return result
        }
    }
}
