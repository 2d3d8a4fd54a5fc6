/*
 * Holds the node id, label, device name and cause for a pairing-repair prompt.
 */
package chat.ramble.viewmodel

data class PairingRepairPrompt(
    val nodeId: String,
    val nodeLabel: String,
    val deviceName: String,
    val cause: String
)
