/*
 * Keeps only networks where some contact has presence, sorted case-insensitively by label, with
 * the id breaking ties.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network

fun availableNetworksForFilter(
    presence: Map<String, Set<String>>,
    rawNetworks: List<Network>,
): List<Network> {
    val seen = presence.values.flatMapTo(mutableSetOf()) { it }
    return rawNetworks
        .filter { it.id in seen }
        .sortedWith(compareBy({ it.displayLabel.lowercase() }, { it.id }))
}
