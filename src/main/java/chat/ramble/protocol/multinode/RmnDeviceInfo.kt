/*
 * Encodes and decodes a device's identity record as numbered fields. write emits fields 1 through
 * 9 into an RmnWriter. read walks an RmnReader over raw bytes and dispatches on each field number
 * until next() returns a negative value. Both methods must use the same number for each property,
 * because a mismatch would put values into the wrong properties without any error.
 */
package chat.ramble.protocol.multinode

/**
 * `DeviceInfo` — answer to a `GetDeviceInfo` request. Identifies one
 * concrete device.
 */
data class RmnDeviceInfo(
    /** Stable device identity. */
    val deviceId: Long,
    val hwModel: String = "",
    val fwVersion: String = "",
    val apiMajor: Int = 1,
    val apiMinor: Int = 0,
    val bootId: Int = 0,
    val uptimeMs: Long = 0L,
    /** Optional human-friendly device name/role. */
    val name: String = "",
    val cacheEpoch: Int = 0,
) {
    /**
     * Each number here must match its branch in read. deviceId alone is written fixed-width with
     * fixed64, and read decodes it with fixed64 as well.
     */
    internal fun write(w: RmnWriter) {
        w.fixed64(1, deviceId)
        w.string(2, hwModel)
        w.string(3, fwVersion)
        w.uint(4, apiMajor)
        w.uint(5, apiMinor)
        w.uint(6, bootId)
        // uptimeMs is a Long, so read decodes it with varint rather than int.
        w.uint(7, uptimeMs)
        w.string(8, name)
        w.uint(9, cacheEpoch)
    }

    companion object {
        fun read(b: ByteArray): RmnDeviceInfo {
            // Fields absent on the wire decode to 0, not to the data-class
            // defaults above (meant for *constructing* an outbound value,
            // not parsing one).
            var deviceId = 0L
            var hwModel = ""
            var fwVersion = ""
            var apiMajor = 0
            var apiMinor = 0
            var bootId = 0
            var uptimeMs = 0L
            var name = ""
            var cacheEpoch = 0
            val r = RmnReader(b)
            while (true) {
                val f = r.next()
                if (f < 0) break
                // Unknown field numbers go to skip, so a message with extra fields still decodes.
                // If a field appears twice, the later value overwrites the earlier one.
                when (f) {
                    1 -> deviceId = r.fixed64()
                    2 -> hwModel = r.string()
                    3 -> fwVersion = r.string()
                    4 -> apiMajor = r.int()
                    5 -> apiMinor = r.int()
                    6 -> bootId = r.int()
                    7 -> uptimeMs = r.varint()
                    8 -> name = r.string()
                    9 -> cacheEpoch = r.int()
                    else -> r.skip()
                }
            }
            return RmnDeviceInfo(
                deviceId = deviceId,
                hwModel = hwModel, fwVersion = fwVersion,
                apiMajor = apiMajor, apiMinor = apiMinor,
                bootId = bootId, uptimeMs = uptimeMs, name = name,
                cacheEpoch = cacheEpoch,
            )
        }
    }
}
