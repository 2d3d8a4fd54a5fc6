/*
 * Phases of a Meshtastic BLE connection, usable only within this file.
 */
package chat.ramble.protocol.meshtastic

/**
 * Protocol states of the Meshtastic BLE connection, in order:
 *
 *   HANDSHAKE -> SYNCING -> READY
 */
internal enum class ProtocolState {
    HANDSHAKE,
    SYNCING,
    READY,
}
