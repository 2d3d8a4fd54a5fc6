/*
 * Holds a waypoint tied to one network and protocol, plus a helper that derives per-network IDs
 * for APRS objects shown as waypoints.
 */
package chat.ramble.domain.model

data class Waypoint(
    val id: String,
    val networkId: String,
    val protocol: NodeProtocol,
    val name: String,
    val description: String? = null,
    val latitude: Double,
    val longitude: Double,
    val icon: String? = null,
    val ownerContactId: String? = null,
    val expiresMs: Long? = null,
    val lockedToContactId: String? = null,
    val isDeleted: Boolean = false,
    val updatedMs: Long,
) {
    /**
     * The name is trimmed first, so networkId "n1" with name " BASE " yields "aprs:n1:BASE", the
     * same ID as the unpadded name.
     */
    companion object {
        /**
         * Virtual ID for an APRS object exposed as a waypoint, scoped per network.
         */
        fun aprsId(networkId: String, name: String): String = "aprs:$networkId:${name.trim()}"
    }
}
