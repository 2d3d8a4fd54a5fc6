/*
 * Enumerates node protocols; picker filtering and device-tag preference branch on it.
 */
package chat.ramble.domain.model

enum class NodeProtocol {
    MESHTASTIC,
    MESHCORE,
    APRS,
}
