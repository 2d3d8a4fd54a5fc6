/*
 * Thin top-level wrapper that delegates straight to settleInFlightSends on the given protocol.
 */
package chat.ramble.protocol.meshtastic

/**
 * Settles the sends still in flight on [protocol].
 */
internal suspend fun settleSends(protocol: MeshtasticProtocol) {
    protocol.settleInFlightSends()
}
