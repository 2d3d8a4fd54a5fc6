/*
 * Accumulates relay node hex IDs from network-test repeat events into a caller-owned,
 * insertion-ordered set.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshtastic.ProtocolEvent

import java.util.LinkedHashSet

import kotlinx.coroutines.flow.FlowCollector

private class RelayHexCollector(
    private val heard: LinkedHashSet<String>,
) : FlowCollector<ProtocolEvent.NetworkTestRepeat> {
    override suspend fun emit(
        value: ProtocolEvent.NetworkTestRepeat,
    ) {
        // Events without a relay hex are skipped; lowercasing merges case variants, so "AB12" then
        // "ab12" leave one entry.
        value.relayNodeHex?.let { hex -> heard += hex.lowercase() }
    }
}
