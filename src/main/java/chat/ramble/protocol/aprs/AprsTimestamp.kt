package chat.ramble.protocol.aprs

/**
 * A timestamp carried in an APRS packet. Fields that the packet's timestamp format does not carry are
 * null.
 */
data class AprsTimestamp(
    /** Month, when the format carries one. */
    val month: Int? = null,
    /** Day of month, when the format carries one. */
    val day: Int?,
    val hour: Int,
    val minute: Int,
    val second: Int? = null,
    /** True when the time is UTC (zulu). */
    val isZulu: Boolean,
)
