/*
 * Pairs an id with a payload JSON string that may be null.
 */
package chat.ramble.db

data class SelectTelemetryPayloadsForContact(
    val id: String,
    val payloadJson: String?,
)
