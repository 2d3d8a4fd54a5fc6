/*
 * Wraps one RmnFromDevice variant as a single length-delimited field whose number picks the
 * variant.
 */
package chat.ramble.protocol.multinode

/** Codec for the RmnFromDevice wrapper message. */
object RmnFromDeviceCodec {
    fun encode(msg: RmnFromDevice): ByteArray = rmnProto { bytesAlways(msg.field, msg.body()) }
    fun decode(b: ByteArray): RmnFromDevice {
        var result: RmnFromDevice = RmnFromDevice.Unknown(0)
        val r = RmnReader(b)
        while (true) {
            val f = r.next(); if (f < 0) break
            // Fields that are not length-delimited are skipped, the last length-delimited field
            // wins, and empty input gives Unknown(0).
            if (r.lastWire == RmnWireType.LEN) result = RmnFromDevice.readBody(f, r.bytes()) else r.skip()
        }
        return result
    }
}
