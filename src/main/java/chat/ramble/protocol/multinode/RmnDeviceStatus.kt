/*
 * Encodes and decodes a device status snapshot with the same numbered-field scheme. write emits
 * fields 1 to 9, and each cache-fill entry is nested as its own field-9 message. read loops over
 * RmnReader fields until next() returns a negative number. Percentage and temperature go through
 * optional writers, and read starts them at -1 and null, so an absent field decodes to the unset
 * value.
 */
package chat.ramble.protocol.multinode

/**
 * `DeviceStatus` — compact device status gossip. Battery as millivolts
 * plus a percentage, which is -1 unless set.
 */
data class RmnDeviceStatus(
    val batteryMv: Int = 0,
    val batteryPct: Int = -1,
    val externalPower: Boolean = false,
    val charging: Boolean = false,
    val uptimeMs: Long = 0L,
    val bootId: Int = 0,
    /** Null when not reported. */
    val temperatureC: Float? = null,
    val storageFreeBytes: Int = 0,
    val cacheFill: List<RmnCacheFill> = emptyList(),
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, batteryMv)
        w.optSint(2, batteryPct)
        w.bool(3, externalPower)
        w.bool(4, charging)
        w.uint(5, uptimeMs)
        w.uint(6, bootId)
        w.optFloat(7, temperatureC)
        w.uint(8, storageFreeBytes)
        // This writes one field-9 message per list entry, in list order. An empty list writes
        // nothing for field 9.
        for (c in cacheFill) w.message(9) { c.write(this) }
    }

    companion object {
        fun read(b: ByteArray): RmnDeviceStatus {
            var batteryMv = 0; var batteryPct = -1
            var externalPower = false; var charging = false
            var uptimeMs = 0L; var bootId = 0; var temperatureC: Float? = null
            var storageFreeBytes = 0
            val cacheFill = ArrayList<RmnCacheFill>()
            val r = RmnReader(b)
            while (true) {
                val f = r.next()
                if (f < 0) break
                when (f) {
                    1 -> batteryMv = r.int()
                    // Read with sint to match optSint in write, since the value can be negative,
                    // with -1 when unset.
                    2 -> batteryPct = r.sint()
                    3 -> externalPower = r.bool()
                    4 -> charging = r.bool()
                    5 -> uptimeMs = r.varint()
                    6 -> bootId = r.int()
                    7 -> temperatureC = r.float()
                    8 -> storageFreeBytes = r.int()
                    // Each field-9 occurrence appends an RmnCacheFill decoded from its own byte
                    // slice, so entries build up in wire order instead of overwriting one another.
                    9 -> cacheFill.add(RmnCacheFill.read(r.bytes()))
                    else -> r.skip()
                }
            }
            return RmnDeviceStatus(
                batteryMv = batteryMv, batteryPct = batteryPct,
                externalPower = externalPower, charging = charging,
                uptimeMs = uptimeMs, bootId = bootId,
                temperatureC = temperatureC, storageFreeBytes = storageFreeBytes,
                cacheFill = cacheFill,
            )
        }
    }
}
