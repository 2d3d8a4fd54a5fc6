/*
 * Declares storage for observed routes per contact. record stores one path with its direction,
 * network and an optional SNR. The reads return paths per contact, inbound paths per network as
 * contact-and-path pairs, link observations across several networks, or distinct inbound routes.
 * Rows are bounded per contact and by age, and trimAllByAge sweeps old rows across all contacts.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.InboundRoute
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathLinkObservation
import kotlinx.coroutines.flow.Flow

/**
 * Record of path observations per contact, bounded by
 * [MAX_ROWS_PER_CONTACT] / [RETENTION_MS].
 */
interface PathObservationRepository {
    /**
     * rxSnrDb defaults to null, so callers without a signal reading can omit it.
     */
    suspend fun record(
        contactId: String,
        direction: PathDirection,
        path: TimestampedPath,
        networkId: String,
        rxSnrDb: Float? = null,
    )

    /** Observe recent rows for [contactId]. */
    fun observeForContact(
        contactId: String,
        sinceMs: Long,
        limit: Int = MAX_ROWS_PER_CONTACT,
    ): Flow<List<StoredPathObservation>>

    /** Stream up to [limit] inbound paths for [networkId] newer than [sinceMs]. */
    fun observeInboundForNetwork(
        networkId: String,
        sinceMs: Long,
        limit: Int,
    ): Flow<List<Pair<String, List<String>>>>

    /** One-shot read of link observations for [networkIds] since [sinceMs]. */
    suspend fun getForNetworksSince(
        networkIds: Collection<String>,
        sinceMs: Long,
    ): List<PathLinkObservation>

    /** Distinct inbound routes seen since [sinceMs]. */
    suspend fun getDistinctInboundRoutesSince(sinceMs: Long): List<InboundRoute>

    /** Drop every observation for [contactId]. */
    suspend fun deleteForContact(contactId: String)

    /** Sweep observations older than [RETENTION_MS]. */
    suspend fun trimAllByAge()

    companion object {
        const val MAX_ROWS_PER_CONTACT = 2_000
        // The first factor is a Long, so the product of 2,592,000,000 ms is computed in Long. In
        // Int it would pass the Int maximum of 2,147,483,647 and overflow.
        const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
        // Equal to the row cap, so one scan window can reach every row a contact may hold.
        const val WINDOW_SCAN_LIMIT = MAX_ROWS_PER_CONTACT
    }
}
