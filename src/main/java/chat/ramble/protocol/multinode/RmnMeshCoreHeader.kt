/*
 * Carries a MeshCore routing header and converts it to and from the tagged field encoding used by
 * RmnWriter and RmnReader. write emits fields 1 to 6, with one field 6 for each transport code.
 * read decodes the fields back and collects the codes in the order they arrive.
 */
package chat.ramble.protocol.multinode

/**
 * MeshCore routing header: route and payload type, payload version, path and transport codes.
 */
data class RmnMeshCoreHeader(
    val routeType: Int = 0,
    val payloadType: Int = 0,
    val payloadVersion: Int = 0,
    val pathHashSize: Int = 1,
    val path: ByteArray = byteArrayOf(),
    val transportCodes: List<Int> = emptyList(),
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, routeType)
        w.uint(2, payloadType)
        w.uint(3, payloadVersion)
        w.uint(4, pathHashSize)
        w.bytes(5, path)
        // Each code is masked to unsigned 32 bits, so -1 is written as 4294967295, and read's
        // toInt turns it back into -1.
        for (c in transportCodes) w.optUint(6, c.toLong() and 0xFFFFFFFFL)
    }
    companion object {
        fun read(b: ByteArray): RmnMeshCoreHeader {
            // pathHashSize starts at 0 rather than the constructor's 1, so a missing field 4
            // decodes as 0.
            var m = RmnMeshCoreHeader(pathHashSize = 0)
            val tc = mutableListOf<Int>()
            RmnReader(b).let { r ->
                while (true) {
                    // Any negative tag ends the message
                    val tag = r.next()
                    if (tag < 0) break
                    when (tag) {
                        1 -> m = m.copy(routeType = r.int())
                        2 -> m = m.copy(payloadType = r.int())
                        3 -> m = m.copy(payloadVersion = r.int())
                        4 -> m = m.copy(pathHashSize = r.int())
                        5 -> m = m.copy(path = r.bytes())
                        // Codes from repeated field 6 entries are appended rather than replaced.
                        6 -> tc += r.varints().map { it.toInt() }
                        else -> r.skip()
                    }
                }
            }
            return m.copy(transportCodes = tc)
        }
    }
}
