/*
 * Resolves recent relay readings into at most limit avatar entries by matching each relay hex to a
 * contact. Repeats are dropped by contact or by label, and the output keeps the order of the input
 * readings.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RelaySignalReading
import chat.ramble.domain.model.ResolvedRelay
import chat.ramble.domain.relay.contactForHex

class RecentRelaysResolver(private val limit: Int) {
    fun invoke(
        relays: List<RelaySignalReading>,
        allContacts: List<Contact>,
        presenceByContact: Map<String, ContactNetworkPresence>,
        protocol: NodeProtocol?,
    ): List<ResolvedRelay> {
        val result = LinkedHashMap<String, ResolvedRelay>()
        val seenLabels = LinkedHashSet<String>()
        val iterator = relays.iterator()
        while (true) {
            if (!iterator.hasNext()) break
            val relay = iterator.next()
            // This is checked after taking the next reading, so a limit of zero or less returns an
            // empty list.
            if (result.size >= limit) break
            val match =
                contactForHex(
                    hex = relay.relayHex,
                    nodeProtocol = protocol,
                    contacts = allContacts,
                    restrictToContactIds = presenceByContact.keys,
                    relayPresence = presenceByContact,
                    observedRssi = relay.rssi,
                )
            // Dedupe by contact id (or relay hex) and by normalized label
            val key = match?.id ?: relay.relayHex
            // A later reading for the same contact, or for the same unmatched hex, is skipped.
            if (result.containsKey(key)) continue
            val label =
                match?.avatarLabel ?: "[${relay.relayHex.uppercase()}]"
            // Labels are compared trimmed and lower-cased, so "Ab" and " ab " collapse into the
            // first. A later clash is dropped and does not claim its key.
            if (seenLabels.add(label.trim().lowercase())) {
                result[key] = ResolvedRelay(label = label, contactId = match?.id, lastHeardMs = relay.timestampMs)
            }
        }
        return result.values.toList()
    }

}
