/*
 * Describes what a node can do and converts that description to and from a numbered-field
 * encoding. write emits fields 1 to 10 through an RmnWriter, and each radio port and each
 * per-protocol map entry goes out as its own nested message. read walks an RmnReader over the same
 * numbering. Reading starts from an all-default instance and replaces one property per field it
 * sees, so fields that are absent keep their defaults.
 */
package chat.ramble.protocol.multinode

import java.util.ArrayList
import java.util.LinkedHashMap

/** Node capability advert, encoded as numbered fields. */
data class RmnCapabilities(
    val maxSlots: Int,
    val radioPorts: List<RmnRadioPort>,
    val minPreambleMs: Int = 0,
    val features: Long = 0,
    val maxChannelsPerSlot: Map<RmnProtocol, Int> = emptyMap(),
    val maxContactsPerSlot: Map<RmnProtocol, Int> = emptyMap(),
    /** Max message text, in bytes, per protocol. */
    val maxTextBytes: Map<RmnProtocol, Int> = emptyMap(),
    val cacheMessagesCapacity: Int = 0,
    val cachePacketsCapacity: Int = 0,
    val regulatoryRegion: String = "",
) {
    /**
     * Tests for any shared bit: with features 0b101, has(0b100) is true, has(0b010) is false, and
     * has(0) is always false.
     */
    fun has(feature: Long): Boolean = feature and features != 0L

    internal fun write(w: RmnWriter) {
        w.uint(1, maxSlots)
        for (r in radioPorts) w.message(2) { r.write(this) }
        w.uint(3, minPreambleMs)
        w.uint(4, features)
        // Each map entry becomes a separate message under the same field number, with the protocol
        // wire value at 1 and the count at 2, so an empty map writes nothing.
        fun writeMap(field: Int, m: Map<RmnProtocol, Int>) =
            m.forEach { (p, v) -> w.message(field) { uint(1, p.wire); uint(2, v) } }
        writeMap(5, maxChannelsPerSlot)
        writeMap(6, maxContactsPerSlot)
        writeMap(7, maxTextBytes)
        w.uint(8, cacheMessagesCapacity)
        w.uint(9, cachePacketsCapacity)
        w.string(10, regulatoryRegion)
    }

    companion object {
        fun read(b: ByteArray): RmnCapabilities {
            var c = RmnCapabilities(0, emptyList())
            val radios = ArrayList<RmnRadioPort>()
            val chPerSlot = LinkedHashMap<RmnProtocol, Int>()
            val ctPerSlot = LinkedHashMap<RmnProtocol, Int>()
            val txPerSlot = LinkedHashMap<RmnProtocol, Int>()
            val r = RmnReader(b)
            while (true) {
                // A negative field number ends the loop, and unrecognised numbers are skipped so
                // extra fields do not stop the parse; a repeated scalar field keeps its last
                // value.
                val f = r.next(); if (f < 0) break
                when (f) {
                    1 -> c = c.copy(maxSlots = r.int())
                    2 -> radios.add(RmnRadioPort.read(r.bytes()))
                    3 -> c = c.copy(minPreambleMs = r.int())
                    4 -> c = c.copy(features = r.varint())
                    5, 6, 7 -> {
                        // Map entry: protocol wire value (1) and count (2)
                        val inner = r.bytes(); val mr = RmnReader(inner)
                        // An entry that lacks either subfield gets 0 for the missing one.
                        var wire = 0; var v = 0
                        while (true) {
                            val mf = mr.next(); if (mf < 0) break
                            when (mf) { 1 -> wire = mr.int(); 2 -> v = mr.int(); else -> mr.skip() }
                        }
                        val p = RmnProtocol.of(wire)
                        // If a protocol repeats within one field, the later count overwrites the
                        // earlier one.
                        when (f) { 5 -> chPerSlot[p] = v; 6 -> ctPerSlot[p] = v; else -> txPerSlot[p] = v }
                    }
                    8 -> c = c.copy(cacheMessagesCapacity = r.int())
                    9 -> c = c.copy(cachePacketsCapacity = r.int())
                    10 -> c = c.copy(regulatoryRegion = r.string())
                    else -> r.skip()
                }
            }
            return c.copy(radioPorts = radios, maxChannelsPerSlot = chPerSlot,
                maxContactsPerSlot = ctPerSlot, maxTextBytes = txPerSlot)
        }
    }
}
