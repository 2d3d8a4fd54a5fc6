/*
 * Ordered stages of tracking a node's reboot, from disconnect to verification.
 */
package chat.ramble.connection

/** Phases of waiting for a node to reboot. */
enum class RebootPhase {
    WAITING_FOR_DISCONNECT,

    WAITING_FOR_RECONNECT,

    VERIFYING,
}
