/*
 * Serializes a node's device settings into numbered fields 1 to 10 and parses them back. write
 * calls the writer for all ten fields in field order, while read accepts fields in any order,
 * skips unknown numbers and keeps the last value of a repeated field.
 */
package chat.ramble.protocol.multinode

/** Node device configuration: name, region, BLE, Wi-Fi, TCP and GPS settings. */
data class RmnDeviceConfig(
    val name: String = "",
    val regulatoryRegion: String = "",
    val blePin: Int = 0,
    val bleRandomPasskey: Boolean = false,
    val wifiSsid: String = "",
    val wifiPassword: String = "",
    val tcpAuthToken: ByteArray = byteArrayOf(),
    val tcpEnabled: Boolean = false,
    val gpsEnabled: Boolean = false,
    val gpsIntervalS: Int = 0,
) {
    internal fun write(w: RmnWriter) {
        w.string(1, name); w.string(2, regulatoryRegion); w.uint(3, blePin)
        w.bool(4, bleRandomPasskey); w.string(5, wifiSsid); w.string(6, wifiPassword)
        w.bytes(7, tcpAuthToken); w.bool(8, tcpEnabled); w.bool(9, gpsEnabled)
        w.uint(10, gpsIntervalS)
    }

    companion object {
        /** Decodes the device config; fields not present keep their defaults. */
        fun read(b: ByteArray): RmnDeviceConfig {
            val r = RmnReader(b)
            // These locals start at the constructor defaults, so a field absent from the input
            // decodes the same as one never set, and an empty array gives the default config.
            var n = ""; var rg = ""; var p = 0; var brp = false; var ssid = ""; var pw = ""
            var t = byteArrayOf(); var te = false; var gp = false; var gi = 0
            while (true) {
                val f = r.next(); if (f < 0) break
                when (f) {
                    1 -> n = r.string(); 2 -> rg = r.string(); 3 -> p = r.int()
                    4 -> brp = r.bool(); 5 -> ssid = r.string(); 6 -> pw = r.string()
                    7 -> t = r.bytes(); 8 -> te = r.bool(); 9 -> gp = r.bool(); 10 -> gi = r.int()
                    else -> r.skip()
                }
            }
            return RmnDeviceConfig(n, rg, p, brp, ssid, pw, t, te, gp, gi)
        }
    }
}
