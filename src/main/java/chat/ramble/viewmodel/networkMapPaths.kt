/*
 * Builds map polylines for the selected transmission's routes within one network. The phone
 * endpoint is resolved to a contact id first, and without one no paths are returned.
 * networkMapRoutes then gets the routes, that id and a hop resolver backed by a cache for this
 * call. Each route it returns has its ids turned into positions, which are then interpolated.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.interpolatePositions
import chat.ramble.domain.model.networkMapRoutes
import java.util.Locale

/**
 * The geometry for the selected transmission: each route's contact ids mapped to
 * positions and interpolated; a route with no interpolated points draws nothing.
 *
 * The phone endpoint resolves to its contact on [netId] by hex id, or, for an APRS
 * endpoint, to its APRS id; without either there are no paths. Hops resolve through
 * the contacts of [netId] ([resolveId]), memoised for this call.
 */
internal fun networkMapPaths(
    selected: String,
    netId: String,
    routes: List<Pair<String, List<String>>>,
    contacts: List<Contact>,
    netIdsByContact: Map<String, Set<String>>,
    phoneEndpoint: Pair<Pair<String, NodeProtocol>?, GeoPosition?>,
): List<NetworkMapPath> {
    val (phone, ownPos) = phoneEndpoint
    val netId2 = netId

    // Hop and sender matching use only contacts on netId, but contactsById covers all contacts, so
    // positions can come from any network.
    val netContacts = contacts.filter { c -> netId2 in netIdsByContact[c.id].orEmpty() }
    val contactsById = contacts.associateBy { it.id }

    val resolveResult = if (phone != null) {
        val phoneHex = phone.first
        // The comparison ignores case, just as resolveId lower-cases both sides.
        val withSender = netContacts.firstOrNull { c -> c.hexUserId.equals(phoneHex, true) }
        val id = withSender?.id
            ?: if (phone.second == NodeProtocol.APRS) Contact.aprsId(phoneHex) else null

        // A hex matching no network contact, on a non-APRS protocol, leaves id null, and the
        // function returns an empty list.
        if (id == null) null else Triple(id, withSender, ownPos)
    } else {
        null
    } ?: return emptyList()

    val (phoneId, phoneContact, ownPosResolved) = resolveResult

    // If two network contacts share a lower-cased hex id, associateBy keeps the later one.
    val byHex = netContacts.associateBy { it.hexUserId.lowercase(Locale.ROOT) }
    val resolved = HashMap<String, String?>()
    fun resolve(hop: String) = resolveId(resolved, byHex, netContacts, hop)

    return networkMapRoutes(selected, phoneId, routes, ::resolve).mapNotNull { route ->
        // The phone endpoint takes its own position first, then its contact's.
        val positions = route.contactIds.map { id ->
            if (id == phoneId) ownPosResolved ?: phoneContact?.position
            else contactsById[id]?.position
        }
        // Unknown positions reach interpolatePositions as nulls; an empty result drops the route
        // through mapNotNull.
        interpolatePositions(positions)
            .takeIf { it.isNotEmpty() }
            ?.let { NetworkMapPath(route.contactIds, it, route.count) }
    }
}

/**
 * Resolve a hop to a contact id: the exact lower-cased hex id first, then the single
 * contact whose hex id starts with it. Memoised per lower-cased hop, misses included.
 */
private fun resolveId(
    resolved: HashMap<String, String?>,
    byHex: Map<String, Contact>,
    netContacts: List<Contact>,
    hop: String,
): String? {
    val key = hop.lowercase(Locale.ROOT)
    // containsKey tells a cached miss (null value) from an unseen key, so a failed lookup is not
    // repeated.
    if (resolved.containsKey(key)) return resolved[key]
    // A prefix matching zero or several contacts gives null, e.g. hop "ab" against "ab12" and
    // "ab34".
    val id = byHex[key]?.id
        ?: netContacts.singleOrNull { c -> c.hexUserId.lowercase(Locale.ROOT).startsWith(key) }?.id
    resolved[key] = id
    return id
}
