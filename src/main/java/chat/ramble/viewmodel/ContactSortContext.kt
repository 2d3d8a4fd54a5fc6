package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.GeoPosition

/**
 * Network state used when sorting contacts: per-contact presence, the
 * per-contact hop count, and the device's own position (for distance
 * sorting). Empty/null defaults mean "this signal isn't available yet".
 */
data class ContactSortContext(
    val presence: Map<String, ContactNetworkPresence> = emptyMap(),
    val pathHops: Map<String, Int> = emptyMap(),
    val self: GeoPosition? = null
)
