/*
 * Sorts an APRS addressee into an AprsAddresseeKind. It normalises the string, then checks exact
 * reserved names, then the BLN-plus-character bulletin forms, then the weather-service prefixes,
 * falling back to STATION.
 */
package chat.ramble.protocol.aprs

/**
 * Classifies an APRS addressee into the reserved/special families. A [AprsAddresseeKind.STATION]
 * result is an ordinary directed message.
 */
object AprsAddressee {

    /** Addressee prefixes that are treated as weather services. */
    private val WEATHER_SERVICE_PREFIXES = listOf("NWS-", "NWS_", "SKY", "CWA", "BOM")

    fun classify(addressee: String): AprsAddresseeKind {
        // Normalising first makes " cq " or "bln3" match like CQ and BLN3.
        val a = addressee.trim().uppercase()
        return when {
            a == "ALL" || a == "CQ" -> AprsAddresseeKind.GENERAL
            a == "QST" -> AprsAddresseeKind.QST
            a == "BLN" -> AprsAddresseeKind.BULLETIN
            a.length == 4 && a.startsWith("BLN") && a[3] in '0'..'9' -> AprsAddresseeKind.BULLETIN
            a.length == 4 && a.startsWith("BLN") && a[3] in 'A'..'Z' -> AprsAddresseeKind.ANNOUNCEMENT
            // A letter after BLN in a name longer than four characters matches no branch here, so
            // BLNAB ends up as STATION.
            a.length > 4 && a.startsWith("BLN") && a[3] in '0'..'9' ->
                AprsAddresseeKind.GROUP_BULLETIN
            WEATHER_SERVICE_PREFIXES.any { a.startsWith(it) } -> AprsAddresseeKind.WEATHER_SERVICE
            else -> AprsAddresseeKind.STATION
        }
    }
}
