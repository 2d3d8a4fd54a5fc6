/*
 * Maps an APRS tocall to a coarse encoder name by prefix match, and separately flags tocalls that
 * begin with APZRMB. The prefix table is sorted longest-first once, at load. That ordering lets
 * describe take the first matching entry as the most specific one.
 */
package chat.ramble.protocol.aprs

/**
 * Decode the device from the APRS **TOCALL**. The tocall identifies the *encoder*
 * software; the source callsign identifies *who* is transmitting.
 *
 * Deliberately coarse: prefixes map to a product or class name. [isRamble] is the beacon sniff.
 */
object AprsDeviceId {

    /** Ordered most-specific first (longest prefix wins). */
    private val PREFIXES: List<Pair<String, String>> = listOf(
        "APDW" to "Direwolf",
        "APDR" to "APRSdroid",
        "APK0" to "Kenwood",
        "APK1" to "Kenwood",
        "APMI" to "Microsat",
        "APU25" to "UI-View",
        "APX" to "Xastir",
        "APRX" to "aprx",
        "APTW" to "WXTrak",
        "APTT" to "TinyTrak",
        "APW" to "WinAPRS",
        "APJI" to "jAPRSIgate",
        "APN" to "Network node",
        "APAT" to "AnyTone",
        "APBM" to "BrandMeister",
        "APLR" to "LoRa APRS",
        "APLT" to "LoRa APRS tracker",
        "APZRMB" to "Ramble",
        "APOT" to "OpenTracker",
        "APY" to "Yaesu",
        "APWW" to "APRSIS32",
        "APMG" to "PiCrumbs",
        "APIN" to "PinPoint",
        "APOSB" to "OpenStreetBeacon",
    ).sortedByDescending { it.first.length }

    /** Human product/class name for a tocall, or null if it isn't a known AP* tocall. */
    fun describe(tocall: String): String? {
        // Tocalls outside the AP family return null without scanning the table; an AP tocall that
        // matches no entry also ends as null below.
        if (!tocall.startsWith("AP")) return null
        // Because the table is longest-first, APWW12 resolves to APRSIS32 rather than to WinAPRS
        // through the shorter APW.
        return PREFIXES.firstOrNull { tocall.startsWith(it.first) }?.second
    }

    /** Ramble beacon (tocall `APZRMB…`). */
    fun isRamble(tocall: String): Boolean = tocall.startsWith("APZRMB")
}
