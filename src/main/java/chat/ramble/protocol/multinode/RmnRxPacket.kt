/*
 * Serializes a received packet record to a numbered-field wire format and parses it back. write
 * sends the fields in ascending number order through RmnWriter and hands the nested headers and
 * repeat entries to their own write methods. read walks an RmnReader field by field and rebuilds
 * the record without mutation by making a data-class copy for each field. Nested messages are
 * decoded from their byte slices by the read functions of the header and repeat types.
 */
package chat.ramble.protocol.multinode

/**
 * A received packet record, encoded as numbered fields 1–26.
 *
 * Field 24 is not used.
 */
public data class RmnRxPacket(
    val seq: Long,
    /** fixed64 on the wire. */
    val slotUid: Long,
    val bootId: Int = 0,
    val uptimeMs: Long = 0,
    val rxTimeUnixMs: Long = 0,
    val clockSource: RmnClockSource = RmnClockSource.UNSET,
    val rssiDbm: Int = 0,
    val snrDb: Float = 0f,
    val freqErrorHz: Int = 0,
    /** uint32 on the wire. */
    val fromNodeNum: Long = 0,
    val fromKeyOrHash: ByteArray = byteArrayOf(),
    /** uint32 on the wire. */
    val toNodeNum: Long = 0,
    val packetId: Long = 0,
    /** Decoded Meshtastic header; written only when set. */
    val meshtastic: RmnMeshtasticHeader? = null,
    /** Decoded MeshCore header; written only when set. */
    val meshcore: RmnMeshCoreHeader? = null,
    val decrypted: Boolean = false,
    val payload: ByteArray = byteArrayOf(),
    val raw: ByteArray = byteArrayOf(),
    val duplicateOfSeq: Long? = null,
    val selfHeard: Boolean = false,
    /** One field-21 message per entry. */
    val repeats: List<RmnRepeat> = emptyList(),
    val repeatCount: Int = 0,
    val channelIndex: Int? = null,
    val toHash: ByteArray = byteArrayOf(),
    val watched: Boolean = false,
) {
    /**
     * Every scalar and bytes field is passed to the writer even when it holds its default value.
     * Only the two headers depend on null, and field 24 is never emitted.
     */
    internal fun write(w: RmnWriter) {
        w.uint(1, seq)
        w.fixed64(2, slotUid)
        w.uint(3, bootId.toLong())
        w.uint(4, uptimeMs)
        w.uint(5, rxTimeUnixMs)
        w.uint(6, clockSource.wire.toLong())
        w.sint(7, rssiDbm)
        w.float(8, snrDb)
        w.sint(9, freqErrorHz)
        w.uint(10, fromNodeNum)
        w.bytes(11, fromKeyOrHash)
        w.uint(12, toNodeNum)
        w.uint(13, packetId)
        // A null header writes nothing, so after a read the matching property stays null.
        meshtastic?.let { w.message(14) { it.write(this) } }
        meshcore?.let { w.message(15) { it.write(this) } }
        w.bool(16, decrypted)
        w.bytes(17, payload)
        w.bytes(18, raw)
        // Fields 19 and 23 are nullable, and the reader sets them only when the field appears, so
        // a missing field reads back as null rather than 0.
        w.optUint(19, duplicateOfSeq)
        w.bool(20, selfHeard)
        // Each repeat becomes its own field-21 message in list order, so an empty list writes
        // none. repeatCount is written separately and is not derived from this list.
        repeats.forEach { w.message(21) { it.write(this) } }
        w.uint(22, repeatCount.toLong())
        w.optUint(23, channelIndex?.toLong())
        w.bytes(25, toHash)
        w.bool(26, watched)
    }

    public companion object {
        public fun read(b: ByteArray): RmnRxPacket {
            // The record starts with the two required values zeroed and every other property at
            // its default, so any field missing from the input keeps its default. If a field
            // appears twice, the later copy overwrites the earlier one.
            var acc = RmnRxPacket(seq = 0, slotUid = 0)
            // Field 21 repeats; entries are collected and applied once at the end.
            val repeats = mutableListOf<RmnRepeat>()
            val r = RmnReader(b)
            while (true) {
                val next = r.next()
                // A negative tag from the reader marks the end of input and stops the loop.
                if (next < 0) break
                // Field numbers not listed here, including 24, go to skip, so an unknown field is
                // passed over instead of ending the parse.
                when (next) {
                    1 -> acc = acc.copy(seq = r.varint())
                    2 -> acc = acc.copy(slotUid = r.fixed64())
                    3 -> acc = acc.copy(bootId = r.int())
                    4 -> acc = acc.copy(uptimeMs = r.varint())
                    5 -> acc = acc.copy(rxTimeUnixMs = r.varint())
                    6 -> acc = acc.copy(clockSource = RmnClockSource.of(r.int()))
                    7 -> acc = acc.copy(rssiDbm = r.sint())
                    8 -> acc = acc.copy(snrDb = r.float())
                    9 -> acc = acc.copy(freqErrorHz = r.sint())
                    10 -> acc = acc.copy(fromNodeNum = r.uint32())
                    11 -> acc = acc.copy(fromKeyOrHash = r.bytes())
                    12 -> acc = acc.copy(toNodeNum = r.uint32())
                    13 -> acc = acc.copy(packetId = r.varint())
                    14 -> acc = acc.copy(meshtastic = RmnMeshtasticHeader.read(r.bytes()))
                    15 -> acc = acc.copy(meshcore = RmnMeshCoreHeader.read(r.bytes()))
                    16 -> acc = acc.copy(decrypted = r.bool())
                    17 -> acc = acc.copy(payload = r.bytes())
                    18 -> acc = acc.copy(raw = r.bytes())
                    19 -> acc = acc.copy(duplicateOfSeq = r.varint())
                    20 -> acc = acc.copy(selfHeard = r.bool())
                    21 -> repeats += RmnRepeat.read(r.bytes())
                    22 -> acc = acc.copy(repeatCount = r.int())
                    23 -> acc = acc.copy(channelIndex = r.int())
                    25 -> acc = acc.copy(toHash = r.bytes())
                    26 -> acc = acc.copy(watched = r.bool())
                    else -> r.skip()
                }
            }
            // An input with no field 21 gives an empty list, which matches the constructor
            // default.
            return acc.copy(repeats = repeats)
        }
    }
}
