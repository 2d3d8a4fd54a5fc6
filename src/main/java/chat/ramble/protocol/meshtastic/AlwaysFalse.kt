/*
 * Supplies a shared suspend lambda that always returns false.
 */
package chat.ramble.protocol.meshtastic

internal val alwaysFalse: suspend () -> Boolean = { false }
