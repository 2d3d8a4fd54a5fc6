/*
 * Keeps the inactive network ids as one encoded string under a single app-state key and decodes it
 * on every read. set reads the current set, adds or removes one id, and writes back only on
 * change.
 */
package chat.ramble.domain.model

import chat.ramble.domain.repository.AppStateRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The stored set of inactive network ids (`AppStateRepository` key `inactiveNetworks`). */
object InactiveNetworks {

    fun observe(appState: AppStateRepository): Flow<Set<String>> =
        appState.observe("inactiveNetworks").map(::decode)

    suspend fun get(appState: AppStateRepository): Set<String> = decode(appState.get("inactiveNetworks"))

    suspend fun contains(appState: AppStateRepository, networkId: String): Boolean = get(appState).contains(networkId)

    suspend fun set(appState: AppStateRepository, networkId: String, inactive: Boolean) {
        val current = get(appState)
        val next = if (inactive) current + networkId else current - networkId
        // Marking an already inactive id inactive, or clearing an absent one, leaves the set
        // equal, so nothing is written.
        if (next == current) return
        appState.set("inactiveNetworks", ManualOrder.encode(next.toList()))
    }

    // A plain id set, stored with ManualOrder's list encoding.
    internal fun decode(stored: String?): Set<String> = ManualOrder.decode(stored).toSet()
}
