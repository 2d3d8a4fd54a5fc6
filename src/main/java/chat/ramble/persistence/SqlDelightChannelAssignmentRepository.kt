/*
 * Stores channel assignments in SQLDelight tables and converts each row into a domain object with
 * toAssignment. An assignment links a node to a channel at a slot, and also holds a
 * device-reported name and a cached flag. The observe methods turn a query into a Flow that emits
 * again whenever the queried table changes. That mapping runs on Dispatchers.Default, and each row
 * is then converted. The get methods run the same queries once, inside the caller's coroutine.
 * Slot indexes are Long in SQL and Int in the domain model, and the cached flag is stored as 0 or
 * 1.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.repository.ChannelAssignmentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * SQLDelight-backed implementation of [ChannelAssignmentRepository].
 *
 * All read paths map from [ChannelAssignmentEntity] → [ChannelAssignment] via [toAssignment].
 * Write paths map back from [ChannelAssignment] → SQLDelight parameter types inline.
 *
 * Flow conversions use [mapToList] / [mapToOneOrNull] with [Dispatchers.Default].
 */
class SqlDelightChannelAssignmentRepository(
    private val db: RambleDatabase,
) : ChannelAssignmentRepository {

    // ─── Observe ─────────────────────────────────────────────────────────────

    override fun observeAll(): Flow<List<ChannelAssignment>> =
        db.channelAssignmentQueries
            .selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { row -> row.toAssignment() } }

    /**
     * Emits null while no row matches the id, so a subscriber also sees null after the assignment
     * is deleted.
     */
    override fun observeById(assignmentId: String): Flow<ChannelAssignment?> =
        db.channelAssignmentQueries
            .selectById(assignmentId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)
            .map { row -> row?.toAssignment() }

    override fun observeForNode(nodeId: String): Flow<List<ChannelAssignment>> =
        db.channelAssignmentQueries
            .selectByNode(nodeId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { row -> row.toAssignment() } }

    // ─── Queries ─────────────────────────────────────────────────────────────

    override suspend fun getAll(): List<ChannelAssignment> =
        db.channelAssignmentQueries.selectAll().executeAsList().map { it.toAssignment() }

    override suspend fun getById(assignmentId: String): ChannelAssignment? =
        db.channelAssignmentQueries.selectById(assignmentId).executeAsOneOrNull()?.toAssignment()

    override suspend fun getForNode(nodeId: String): List<ChannelAssignment> =
        db.channelAssignmentQueries.selectByNode(nodeId).executeAsList().map { it.toAssignment() }

    /**
     * Widening Int to Long never loses a value, and toAssignment narrows the stored slot back with
     * toInt.
     */
    override suspend fun getByNodeAndSlot(nodeId: String, slotIndex: Int): ChannelAssignment? =
        db.channelAssignmentQueries.selectByNodeAndSlot(nodeId, slotIndex.toLong())
            .executeAsOneOrNull()?.toAssignment()

    // ─── Mutations ───────────────────────────────────────────────────────────

    override suspend fun upsert(assignment: ChannelAssignment) {
        // The cached flag is not among the parameters, so this class changes it only through
        // setCached.
        db.channelAssignmentQueries.upsert(
            id = assignment.id,
            nodeId = assignment.nodeId,
            channelId = assignment.channelId,
            slotIndex = assignment.slotIndex.toLong(),
            deviceReportedName = assignment.deviceReportedName,
        )
    }

    override suspend fun setCached(assignmentId: String, cached: Boolean) {
        // Encodes true as 1L and false as 0L, and toAssignment reads any nonzero value back as
        // true.
        db.channelAssignmentQueries.setCached(
            cached = if (cached) 1L else 0L,
            id = assignmentId,
        )
    }

    override suspend fun setDeviceReportedName(assignmentId: String, name: String?) {
        // A null name is stored as the empty string, the column's default.
        db.channelAssignmentQueries.setDeviceReportedName(
            deviceReportedName = name.orEmpty(),
            id = assignmentId,
        )
    }

    override suspend fun updateChannelAndSlot(assignmentId: String, channelId: String, slotIndex: Int) {
        // Updates both the channel and the slot in one statement, so the row is never seen with
        // only one of them changed.
        db.channelAssignmentQueries.updateChannelAndSlot(
            channelId = channelId,
            slotIndex = slotIndex.toLong(),
            id = assignmentId,
        )
    }

    override suspend fun delete(assignmentId: String) {
        db.channelAssignmentQueries.deleteById(assignmentId)
    }

    override suspend fun deleteForNode(nodeId: String) {
        // Removes every assignment of the node at once, so observers of observeForNode then
        // receive an empty list.
        db.channelAssignmentQueries.deleteByNode(nodeId)
    }
}
