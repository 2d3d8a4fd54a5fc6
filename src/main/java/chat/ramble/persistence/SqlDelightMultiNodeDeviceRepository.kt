/*
 * Stores multi-node devices in a SQLDelight table and maps rows back to domain objects. Writes
 * encode the link as JSON and store capabilities and the slot list as `RmnFromDevice` message
 * bodies; reads reverse both. A row whose link can't be decoded is dropped from every read path.
 * `observeAll` re-runs the select whenever the table changes and maps rows on
 * `Dispatchers.Default`.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.MultiNodeDeviceEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.MultiNodeDevice
import chat.ramble.domain.model.MultiNodeLink
import chat.ramble.domain.repository.MultiNodeDeviceRepository
import chat.ramble.protocol.multinode.RmnCapabilities
import chat.ramble.protocol.multinode.RmnFromDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * SQLDelight-backed [MultiNodeDeviceRepository]. Capabilities and the slot
 * list are stored as their `RmnFromDevice` message bodies; the link is
 * stored as JSON.
 */
class SqlDelightMultiNodeDeviceRepository(
    private val db: RambleDatabase,
) : MultiNodeDeviceRepository {
    /**
     * `distinctUntilChanged` suppresses an emission when the decoded list equals the previous one,
     * so a table change that leaves every decoded device equal emits nothing.
     */
    override fun observeAll(): Flow<List<MultiNodeDevice>> =
        db.multiNodeDeviceQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.mapNotNull { it.toDomain() } }
            .distinctUntilChanged()

    /**
     * Runs the query synchronously on the calling coroutine's dispatcher; unlike `observeAll` it
     * does not switch to `Dispatchers.Default`.
     */
    override suspend fun getAll(): List<MultiNodeDevice> =
        db.multiNodeDeviceQueries.selectAll().executeAsList().mapNotNull { it.toDomain() }

    /**
     * Returns null both when no row matches and when the row's link fails to decode.
     */
    override suspend fun getById(deviceId: String): MultiNodeDevice? =
        db.multiNodeDeviceQueries.selectById(deviceId).executeAsOneOrNull()?.toDomain()

    override suspend fun upsert(device: MultiNodeDevice) {
        // Null capabilities are stored as a null column, while the slot list is always encoded,
        // even when it is empty.
        db.multiNodeDeviceQueries.upsert(
            deviceId = device.deviceId,
            name = device.name,
            linkJson = Json.encodeToString(MultiNodeLink.serializer(), device.link),
            hwModel = device.hwModel,
            fwVersion = device.fwVersion,
            capabilities = device.capabilities?.let { RmnFromDevice.Capabilities(it).body() },
            slots = RmnFromDevice.SlotList(device.slots).body(),
            lastConnectedMs = device.lastConnectedMs,
        )
    }

    override suspend fun delete(deviceId: String) {
        db.multiNodeDeviceQueries.deleteById(deviceId)
    }

    /**
     * A row whose persisted link can't be decoded is skipped rather than
     * crashing the reactive device list.
     */
    private fun MultiNodeDeviceEntity.toDomain(): MultiNodeDevice? {
        // A failed link decode returns null for the whole device, since a device without a link is
        // not built.
        val decodedLink = runCatching {
            Json.decodeFromString(MultiNodeLink.serializer(), linkJson)
        }.getOrNull() ?: return null
        // A null column, a body that doesn't parse as a `SlotList`, or a null slot list all end up
        // as an empty slot list.
        val decodedSlots = slots?.let {
            (RmnFromDevice.readBody(12, it) as? RmnFromDevice.SlotList)?.slots
        }.orEmpty()
        return MultiNodeDevice(
            deviceId = deviceId,
            name = name,
            link = decodedLink,
            hwModel = hwModel,
            fwVersion = fwVersion,
            capabilities = capabilities?.let { RmnCapabilities.read(it) },
            slots = decodedSlots,
            lastConnectedMs = lastConnectedMs,
        )
    }
}
