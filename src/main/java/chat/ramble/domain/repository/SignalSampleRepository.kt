/*
 * Stores received signal samples, which insert writes one at a time; reads are per contact, as a
 * Flow or once, or per network since a given time.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.SignalSample
import kotlinx.coroutines.flow.Flow

/** Received signal samples per contact and network. */
interface SignalSampleRepository {
    fun observeForContact(contactId: String, limit: Int): Flow<List<SignalSample>>

    fun observeForNetwork(networkId: String, sinceMs: Long, limit: Int): Flow<List<SignalSample>>

    suspend fun getForContact(contactId: String, limit: Int): List<SignalSample>

    suspend fun insert(sample: SignalSample)

    suspend fun deleteForContact(contactId: String)
}
