/*
 * Declares storage for multi-node devices keyed by device id, with one-shot reads, a Flow of all
 * rows, upsert and delete.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.MultiNodeDevice
import kotlinx.coroutines.flow.Flow

interface MultiNodeDeviceRepository {
    suspend fun getAll(): List<MultiNodeDevice>

    suspend fun getById(deviceId: String): MultiNodeDevice?

    fun observeAll(): Flow<List<MultiNodeDevice>>

    suspend fun upsert(device: MultiNodeDevice)

    suspend fun delete(deviceId: String)
}
