/*
 * Holds one region row, pairing its name with its createdMs value.
 */
package chat.ramble.db

data class MeshCoreRegionEntity(
    val name: String,
    val createdMs: Long,
)
