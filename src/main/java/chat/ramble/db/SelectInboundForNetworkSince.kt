/*
 * Holds one result row pairing a contact id with its pathJson string.
 */
package chat.ramble.db

data class SelectInboundForNetworkSince(
    public val contactId: String,
    public val pathJson: String,
)
