/*
 * Maps channels onto numbered slots of a node, with per-node, per-id and per-slot lookups as Flows
 * or suspend reads.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.ChannelAssignment
import kotlinx.coroutines.flow.Flow

interface ChannelAssignmentRepository {
    fun observeForNode(nodeId: String): Flow<List<ChannelAssignment>>
    fun observeAll(): Flow<List<ChannelAssignment>>
    fun observeById(assignmentId: String): Flow<ChannelAssignment?>
    suspend fun getAll(): List<ChannelAssignment>
    suspend fun getForNode(nodeId: String): List<ChannelAssignment>
    /**
     * Returns null when no assignment occupies slotIndex on that node.
     */
    suspend fun getByNodeAndSlot(nodeId: String, slotIndex: Int): ChannelAssignment?
    suspend fun getById(assignmentId: String): ChannelAssignment?
    suspend fun upsert(assignment: ChannelAssignment)
    /**
     * name is nullable.
     */
    suspend fun setDeviceReportedName(assignmentId: String, name: String?)

    /** Set whether this assignment is cached on the device. Default no-op. */
    suspend fun setCached(assignmentId: String, cached: Boolean) {}

    /**
     * Repoint an assignment at a different channel/slot on the same node.
     */
    suspend fun updateChannelAndSlot(assignmentId: String, channelId: String, slotIndex: Int)
    /**
     * Removes a single assignment, while deleteForNode removes every assignment of one node.
     */
    suspend fun delete(assignmentId: String)
    suspend fun deleteForNode(nodeId: String)
}
