/*
 * Checks an advertised device name against a fixed list of radio model prefixes.
 */
package chat.ramble.connection.ble

/**
 * Known KISS BLE radio models.
 *
 * Detection is name-based: the trimmed advertised name is matched
 * case-insensitively against each model prefix.
 */
object KissBleRadios {

    private val NAME_PREFIXES = listOf(
        "UV-PRO",
        "UV-50PRO",
        "VR-N76",
        "VR-N7500",
        "GA-5WB",
    )

    /**
     * Null or blank names return false; otherwise a prefix match is enough, e.g. " vr-n7500x "
     * trims to "vr-n7500x" and matches VR-N7500.
     */
    fun isKnownName(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        val trimmed = name.trim()
        return NAME_PREFIXES.any { trimmed.startsWith(it, ignoreCase = true) }
    }
}
