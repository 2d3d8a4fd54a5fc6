/*
 * Converts stored contact rows into backup records and classifies backups as infrastructure.
 * toBackup turns Long flag columns into booleans and Base64-encodes the public key. importContact
 * decodes that key and turns the booleans back into 1 or 0 on the way in.
 */

package chat.ramble.persistence

import chat.ramble.backup.ContactBackup
import chat.ramble.backup.ContactPresenceBackup
import chat.ramble.db.ContactEntity
import chat.ramble.db.ContactNetworkPresenceEntity
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactCategory
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import kotlin.io.encoding.Base64

/**
 * Classifies a backup by building a minimal [Contact] and checking its category.
 * Unparseable role or protocol values fall back to defaults.
 */
fun ContactBackup.isInfrastructure(): Boolean {
    // valueOf throws for a name that matches no constant. runCatching therefore turns an unknown
    // role into UNKNOWN and an unknown protocol into MESHTASTIC instead of failing the export.
    val role = runCatching { ContactRole.valueOf(role) }.getOrDefault(ContactRole.UNKNOWN)
    val protocol = runCatching { NodeProtocol.valueOf(protocol) }.getOrDefault(NodeProtocol.MESHTASTIC)
    // Only id, hexUserId, role and protocol are passed, so the category can depend only on those.
    // Every other parameter keeps the constructor's default.
    val contact = Contact(id = id, hexUserId = hexUserId, role = role, protocol = protocol)
    return contact.category == ContactCategory.INFRASTRUCTURE
}

/**
 * Any nonzero flag column becomes true. presence is supplied by the caller rather than queried
 * here. exportContacts passes the rows grouped under this contact's id, or an empty list when
 * there are none.
 */
internal fun ContactEntity.toBackup(presence: List<ContactNetworkPresenceEntity>): ContactBackup =
    ContactBackup(
        id = id,
        publicKeyBase64 = publicKey?.let { Base64.encode(it) },
        hexUserId = hexUserId,
        shortName = shortName,
        longName = longName,
        hardwareModel = hardwareModel,
        role = role,
        protocol = protocol,
        isMessagable = isMessagable != 0L,
        positionLat = positionLat,
        positionLon = positionLon,
        positionUpdatedMs = positionUpdatedMs,
        isFavorite = isFavorite != 0L,
        isBlocked = isBlocked != 0L,
        isMuted = isMuted != 0L,
        firstSeenMs = firstSeenMs,
        lastSeenMs = lastSeenMs,
        lastDmNetworkId = lastDmNetworkId,
        lastDmNodeId = lastDmNodeId,
        signsPackets = signsPackets != 0L,
        statusMessage = statusMessage,
        statusMessageUpdatedMs = statusMessageUpdatedMs,
        shortNameHint = shortNameHint,
        aprsSymbol = aprsSymbol,
        aprsComment = aprsComment,
        aprsPhg = aprsPhg,
        presence = presence.map { p ->
            ContactPresenceBackup(
                networkId = p.networkId,
                lastNodeId = p.lastNodeId,
                lastSeenMs = p.lastSeenMs,
                hops = p.hops,
                recentHops = p.recentHops,
                recentSnr = p.recentSnr,
                recentChannelUtilization = p.recentChannelUtilization,
                outboundPath = p.outboundPath,
                outboundPathHashMode = p.outboundPathHashMode,
                inboundPath = p.inboundPath,
                inboundPathUpdatedMs = p.inboundPathUpdatedMs,
                directPacketCount = p.directPacketCount,
                indirectPacketCount = p.indirectPacketCount,
                directRssiEwma = p.directRssiEwma,
                neighborConfirmedMs = p.neighborConfirmedMs,
            )
        },
    )
