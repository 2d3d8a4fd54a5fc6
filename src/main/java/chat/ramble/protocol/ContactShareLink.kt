package chat.ramble.protocol

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshtastic.buildProto
import chat.ramble.util.HexCodec
import kotlin.io.encoding.Base64

/**
 * Builds the copy-paste "add contact" links the Contacts screen shows for a node. Like [ChannelShareLink],
 * this is a pure encoder:
 *
 *  - **Meshtastic** uses a `https://meshtastic.org/v/#…` "shared contact" link whose fragment is a
 *    base64url `SharedContact` proto.
 *  - **MeshCore** uses a `meshcore://contact/add?name=…&public_key=…&type=…` URI.
 *  - **APRS** uses a public aprs.fi web lookup for the callsign.
 */
object ContactShareLink {
    const val MESHTASTIC_PREFIX = "https://meshtastic.org/v/#"
    const val MESHCORE_PREFIX = "meshcore://contact/add?"

    /** Web link for an APRS station. APRS nodes are keyed by the callsign (the `hexUserId` for APRS). */
    const val APRS_PREFIX = "https://aprs.fi/info/a/"

    /** MeshCore public keys are always 32 bytes. */
    private const val KEY_SIZE = 32

    /**
     * The share link for [contact], or null when there isn't enough to build one (a missing/invalid public
     * key on MeshCore, an unparsable Meshtastic node id, or a blank APRS callsign).
     */
    fun forContact(contact: Contact): String? = when (contact.protocol) {
        NodeProtocol.MESHTASTIC -> meshtasticLink(contact)
        NodeProtocol.MESHCORE -> meshcoreLink(contact)
        // APRS has no keypair to share — the callsign is the key.
        NodeProtocol.APRS -> contact.hexUserId.takeIf { it.isNotBlank() }?.let {
            APRS_PREFIX + ChannelShareLink.percentEncode(it.uppercase())
        }
    }

    private fun meshtasticLink(contact: Contact): String? {
        val sharedContact = meshtasticSharedContact(contact) ?: return null
        return MESHTASTIC_PREFIX +
            Base64.UrlSafe.encode(sharedContact).trimEnd('=')
    }

    /**
     * Builds the Meshtastic `SharedContact` payload for [contact], or null when its id isn't an
     * 8-digit hex node number.
     */
    internal fun meshtasticSharedContact(contact: Contact): ByteArray? {
        val idHex = contact.hexUserId.lowercase()
        if (idHex.length != 8) return null
        val numericId = idHex.toLongOrNull(16) ?: return null
        // The nested `User`: `!` + 8-hex id, names, hardware model, role and (when valid) the public key.
        val user = buildProto {
            writeTag(1, 2) // User.id
            writeBytes("!$idHex".encodeToByteArray())
            contact.longName?.takeIf { it.isNotEmpty() }?.let {
                writeTag(2, 2) // User.long_name
                writeBytes(it.encodeToByteArray())
            }
            contact.shortName?.takeIf { it.isNotEmpty() }?.let {
                writeTag(3, 2) // User.short_name
                writeBytes(it.encodeToByteArray())
            }
            contact.hardwareModel?.toIntOrNull()?.takeIf { it > 0 }?.let {
                writeTag(5, 0) // User.hw_model
                writeVarint(it.toLong())
            }
            // User.role.
            meshtasticRoleNumber(contact.role)
                ?.takeIf { it > 0 }
                ?.let {
                    writeTag(7, 0)
                    writeVarint(it.toLong())
                }
            contact.publicKey?.takeIf { it.size == KEY_SIZE }?.let {
                writeTag(8, 2) // User.public_key
                writeBytes(it)
            }
        }
        // The enclosing `SharedContact`: node_num (field 1, varint) + the nested User (field 2).
        return buildProto {
            writeTag(1, 0) // SharedContact.node_num
            writeVarint(numericId)
            writeTag(2, 2) // SharedContact.user
            writeBytes(user)
        }
    }

    private fun meshcoreLink(contact: Contact): String? {
        val key = contact.publicKey?.takeIf { it.size == KEY_SIZE } ?: return null
        val name = contact.longName ?: contact.shortName ?: ""
        // `type` uses MeshCore's contact-type numbering: REPEATER is 2, everything else a client (1).
        @Suppress("MagicNumber")
        val meshcoreType = if (contact.role == ContactRole.REPEATER) 2 else 1
        return "${MESHCORE_PREFIX}name=${ChannelShareLink.percentEncode(name)}" +
            "&public_key=${HexCodec.encode(key).uppercase()}" +
            "&type=$meshcoreType"
    }

    /**
     * The Meshtastic `DeviceRole` number for a [ContactRole], or null when the role has no Meshtastic
     * counterpart — in which case the field is omitted.
     */
    internal fun meshtasticRoleNumber(role: ContactRole): Int? = when (role) {
        ContactRole.CLIENT -> 0
        ContactRole.CLIENT_MUTE -> 1
        ContactRole.ROUTER -> 2
        ContactRole.TAK -> 7
        ContactRole.CLIENT_HIDDEN -> 8
        ContactRole.TAK_TRACKER -> 10
        ContactRole.ROUTER_LATE -> 11
        ContactRole.CLIENT_BASE -> 12
        else -> null
    }
}
