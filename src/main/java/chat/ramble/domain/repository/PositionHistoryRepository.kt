package chat.ramble.domain.repository

import chat.ramble.domain.model.PositionRecordRequest
import chat.ramble.domain.model.PositionSample
import kotlinx.coroutines.flow.Flow

/** Per-contact position trail, oldest first. */
interface PositionHistoryRepository {
    fun observeForContact(contactId: String, limit: Int = MAX_ROWS_PER_CONTACT): Flow<List<PositionSample>>

    /** The newest [limit] rows, returned oldest first. */
    fun observeRecentForContact(contactId: String, limit: Int): Flow<List<PositionSample>>

    suspend fun getForContact(contactId: String, limit: Int = MAX_ROWS_PER_CONTACT): List<PositionSample>

    /** Returns the requests that were stored or extended a row; outliers are left out. */
    suspend fun recordAll(samples: List<PositionRecordRequest>): List<PositionRecordRequest>

    suspend fun deleteForContact(contactId: String)

    companion object {
        const val MAX_ROWS_PER_CONTACT = 200
    }
}
