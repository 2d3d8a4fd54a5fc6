/*
 * Frames a device command with its request id. encode writes the id as field 1 and the command
 * body under the command's own field number, and decode reverses this.
 */
package chat.ramble.protocol.multinode

/** A command envelope: a request id plus one [RmnToDevice] message. */
data class RmnRequest(val reqId: Int, val msg: RmnToDevice) {
    fun encode(): ByteArray = rmnProto {
        uint(1, reqId)
        bytesAlways(msg.field, msg.body())
    }

    companion object {
        fun decode(b: ByteArray): RmnRequest {
            var reqId = 0
            var m: RmnToDevice = RmnToDevice.Unknown(0)
            val r = RmnReader(b)
            while (true) {
                val f = r.next()
                if (f < 0) break
                if (f == 1) reqId = r.int()
                // wire type 2: length-delimited message body
                else if (r.lastWire == RmnWireType.LEN) m = RmnToDevice.readBody(f, r.bytes())
                else r.skip()
            }
            // With no length-delimited field, the message stays Unknown(0). If several arrive, the
            // last one wins.
            return RmnRequest(reqId, m)
        }
    }
}
