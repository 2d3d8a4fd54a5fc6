/*
 * Holds one contact's identity, names, position, flags, timestamps, status and APRS fields as a
 * single serializable record, with its presence entries nested as a list.
 */
package chat.ramble.backup

import kotlinx.serialization.Serializable

/**
 * Only id and protocol have no default, so decoding fails when either is missing. Any other absent
 * field takes its default: for example, role becomes "UNKNOWN", isMessagable becomes true and
 * presence becomes an empty list.
 */
@Serializable
data class ContactBackup(
    val id: String,
    val publicKeyBase64: String? = null,
    val hexUserId: String = "",
    val shortName: String? = null,
    val longName: String? = null,
    val hardwareModel: String? = null,
    val role: String = "UNKNOWN",
    val protocol: String,
    val isMessagable: Boolean = true,
    val positionLat: Double? = null,
    val positionLon: Double? = null,
    val positionUpdatedMs: Long? = null,
    val isFavorite: Boolean = false,
    val isBlocked: Boolean = false,
    val isMuted: Boolean = false,
    val firstSeenMs: Long = 0L,
    val lastSeenMs: Long = 0L,
    val lastDmNetworkId: String? = null,
    val lastDmNodeId: String? = null,
    val signsPackets: Boolean = false,
    val statusMessage: String? = null,
    val statusMessageUpdatedMs: Long? = null,
    val shortNameHint: String? = null,
    val aprsSymbol: String? = null,
    val aprsComment: String? = null,
    val aprsPhg: String? = null,
    val presence: List<ContactPresenceBackup> = emptyList(),
)
