/*
 * Holds one row pairing a contact id with a millisecond timestamp and a battery level.
 */
package chat.ramble.db

data class SelectLatestBatteryForAllContacts(
    public val contactId: String,
    public val timestampMs: Long,
    public val batteryLevel: Long,
)
