package chat.ramble.domain.repository

import chat.ramble.protocol.aprs.DigipeaterRole
import kotlinx.coroutines.flow.Flow

/**
 * Write and read access to observed APRS digipeater service records.
 */
interface AprsDigipeaterRepository {
    /**
     * Record that [callSsid] provided digipeater service at [wideLevel];
     * [nowMs] stamps the observation.
     */
    suspend fun recordService(callSsid: String, wideLevel: Int, nowMs: Long)

    /**
     * Role predicted for [callSsid] from its stored service record.
     */
    fun observeRole(callSsid: String): Flow<DigipeaterRole?>
}
