package chat.ramble.protocol.aprs

/** Reads APRS transport row ids. */
object AprsRowRef {
    // ":aprs:CALL>...:{ref}:<digits>" — captures the callsign and the ref.
    private val PATTERN = Regex(""":aprs:([A-Z0-9-]+)>.*:([A-Za-z0-9]{1,5}):\d+$""")

    /**
     * The sender callsign and `{ref}` carried in an APRS row id, or null when [rowId] does not
     * match.
     */
    fun of(rowId: String): RambleFrame.Ref? =
        PATTERN.find(rowId)?.let { RambleFrame.Ref(it.groupValues[1], it.groupValues[2]) }
}
