/*
 * Capability flags, each a distinct single bit, meant to be combined with bitwise or into one Long
 * mask and tested with bitwise and.
 */
package chat.ramble.protocol.multinode

/** Capability bits. */
object RmnFeature {
    const val RELAY = 0x1L
    const val TRACEROUTE = 0x2L
    const val MC_TRACE = 0x4L
    const val MC_PATH_DISCOVERY = 0x8L
    const val MC_CONTROL_DISCOVER = 0x10L
    const val MC_FLOOD_SCOPE = 0x40L
    const val GPS = 0x80L
    /**
     * Fills the 0x20 gap between MC_CONTROL_DISCOVER and MC_FLOOD_SCOPE.
     */
    const val MT_SIGNING = 0x20L
    const val RAW_RX = 0x100L
    const val UNDECRYPTED_RX = 0x200L
    const val TELEMETRY_HISTORY = 0x400L
    const val TCP = 0x800L
    const val DFU = 0x1000L
    const val USB_SERIAL = 0x2000L
    const val BLE = 0x4000L
    const val CHANNEL_WATCH = 0x8000L
    const val CHANNEL_APP_SEND = 0x10000L
}
