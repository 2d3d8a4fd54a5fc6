package chat.ramble.protocol

import chat.ramble.domain.model.ChannelInput
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.protocol.meshtastic.ProtoReader
import chat.ramble.util.HexCodec
import kotlin.io.encoding.Base64

/**
 * Parses a shared link into the [ShareLink] it carries. It recognizes:
 *
 * - **`meshcore://…`** forms:
 *   - `meshcore://contact/add?name=…&public_key=<64 hex>&type=…` → [ShareLink.AddContact]
 *     (kind derived from `type`: `2` = repeater, otherwise companion).
 *   - `meshcore://channel/add?name=…&secret=…` (a `#` name carries no key; otherwise the secret
 *     is required) → [ShareLink.AddChannels] with [NodeProtocol.MESHCORE].
 *   - `meshcore://<hex>` node advert packet → [ShareLink.AddContact].
 * - **`meshtastic.org/v/#…`** — the `chat.ramble.domain.model.Contact` protobuf in the URL fragment →
 *   [ShareLink.AddContact] (MESHTASTIC), keyed on the public key when it carries one, else on a
 *   provisional id from the node number.
 * - **`meshtastic.org/e/#…`** — a base64url `ChannelSet` whose settings (`1`) carry the channel
 *   name (`3`) and key (`2`) → [ShareLink.AddChannels] (MESHTASTIC).
 * - **`aprs.fi`** station URLs — a callsign → [ShareLink.AddContact] (APRS).
 *
 * A malformed link returns null rather than throwing.
 */
object ShareLinkParser {

    fun parse(text: String): ShareLink? {
        val link = text.trim()
        val lower = link.lowercase()
        return runCatching {
            when {
                lower.startsWith("meshcore://contact/add") -> meshcoreContact(link)
                lower.startsWith("meshcore://channel/add") -> meshcoreChannel(link)
                lower.startsWith("meshcore://") -> meshcoreAdvert(link)
                "meshtastic.org/v/" in lower -> meshtasticContact(link)
                "meshtastic.org/e/" in lower -> meshtasticChannels(link)
                "aprs.fi" in lower -> aprsStation(link)
                else -> null
            }
        }.getOrNull()
    }

    /** An `aprs.fi` station URL → [ShareLink.AddContact] (APRS). */
    private fun aprsStation(link: String): ShareLink? {
        val decoded = percentDecode(link)
        // The forms are tried in order, the specific ones before the generic `aprs.fi/` form.
        val call = APRS_STATION_FORMS.firstNotNullOfOrNull { re ->
            re.find(decoded)?.groupValues?.get(1)?.uppercase()?.takeIf {
                APRS_CALL.matches(it) && it != "INFO"
            }
        } ?: return null
        return ShareLink.AddContact(
            Contact(
                id = Contact.aprsId(call),
                hexUserId = call,
                longName = call,
                role = ContactRole.APRS_STATION,
                protocol = chat.ramble.domain.model.NodeProtocol.APRS,
            ),
        )
    }

    // region Meshtastic (meshtastic.org)

    private const val PAYLOAD_TYPE_ADVERT = 4
    private const val ROUTE_TYPE_TRANSPORT_FLOOD = 0
    private const val ROUTE_TYPE_TRANSPORT_DIRECT = 3

    /** Station URL forms, each followed by the callsign. */
    private val APRS_STATION_FORMS = listOf(
        "/info/a/", "call=a/", "aprs\\.fi/",
    ).map { Regex(it + "([A-Za-z0-9]+(?:-[A-Za-z0-9]+)?)", RegexOption.IGNORE_CASE) }

    /** Gate a found callsign must pass. */
    private val APRS_CALL = Regex("[A-Z0-9]{1,6}(-[0-9]{1,2})?")

    /** A `chat.ramble.domain.model.Contact` (from a `/v/#` share fragment) → [ShareLink.AddContact]. */
    private fun meshtasticContact(link: String): ShareLink? {
        val cfg = fragmentBytes(link) ?: return null
        var nodeNum: Long? = null
        var user: ByteArray? = null
        val top = ProtoReader(cfg)
        while (top.hasNext()) {
            when (top.readTag()) {
                1 -> nodeNum = top.readVarint() and 0xffff_ffffL
                2 -> user = top.readBytes()
                else -> top.skipCurrent()
            }
        }
        var publicKey: ByteArray? = null
        var shortName: String? = null
        var longName: String? = null
        var lastHeard: Long? = null
        var hwModel = 0
        if (user != null) {
            val u = ProtoReader(user)
            while (u.hasNext()) {
                when (u.readTag()) {
                    2 -> longName = u.readString()
                    3 -> shortName = u.readString()
                    7 -> hwModel = u.readVarint().toInt()
                    5 -> lastHeard = u.readVarint()
                    8 -> publicKey = u.readBytes()
                    else -> u.skipCurrent()
                }
            }
        }
        val num = nodeNum ?: return null
        val hex8 = num.toString(16).padStart(8, '0')
        val keyBytes = publicKey?.takeIf { it.size == 32 }
        val id = keyBytes?.let { Contact.idFromPublicKey(it) } ?: Contact.provisionalMeshtasticId(hex8)
        val contact = Contact(
            id = id,
            publicKey = keyBytes,
            // The node number as 8 hex digits.
            hexUserId = hex8,
            shortName = shortName?.takeIf { it.isNotEmpty() },
            longName = longName?.takeIf { it.isNotEmpty() },
            // Only a positive value is kept.
            hardwareModel = lastHeard?.takeIf { it > 0 }?.toString(),
            // `User` carries the role in field 7.
            role = meshtasticRole(hwModel),
            protocol = NodeProtocol.MESHTASTIC,
        )
        return ShareLink.AddContact(contact)
    }

    /** Meshtastic role number → [ContactRole]; unlisted numbers are [ContactRole.UNKNOWN]. */
    private fun meshtasticRole(n: Int): ContactRole = when (n) {
        0 -> ContactRole.CLIENT
        1 -> ContactRole.CLIENT_MUTE
        2 -> ContactRole.ROUTER
        3 -> ContactRole.ROUTER
        4 -> ContactRole.ROUTER
        7 -> ContactRole.TAK
        8 -> ContactRole.CLIENT_HIDDEN
        10 -> ContactRole.TAK_TRACKER
        11 -> ContactRole.ROUTER_LATE
        12 -> ContactRole.CLIENT_BASE
        else -> ContactRole.UNKNOWN
    }

    /** A `meshtastic.ChannelSet` (from a `/e/#` share fragment) → [ShareLink.AddChannels] (MESHTASTIC). */
    private fun meshtasticChannels(link: String): ShareLink? {
        val set = fragmentBytes(link) ?: return null
        val channels = mutableListOf<SharedChannel>()
        val top = ProtoReader(set)
        while (top.hasNext()) {
            if (top.readTag() == 1) {
                val settings = top.readBytes()
                var name = ""
                var key: ByteArray? = null
                val s = ProtoReader(settings)
                while (s.hasNext()) {
                    when (s.readTag()) {
                        2 -> key = s.readBytes()
                        3 -> name = s.readString()
                        else -> s.skipCurrent()
                    }
                }
                // Skip an entry without a name.
                if (name.isNotBlank()) {
                    channels.add(SharedChannel(name, ChannelInput.displayKey(NodeProtocol.MESHTASTIC, key)))
                }
            } else {
                top.skipCurrent()
            }
        }
        return if (channels.isEmpty()) null else ShareLink.AddChannels(
            chat.ramble.domain.model.NodeProtocol.MESHTASTIC, channels
        )
    }

    /** base64url share-URL fragment (after `#`, before any `?`) → raw bytes; missing padding is added. */
    private fun fragmentBytes(link: String): ByteArray? {
        val fragment = link.substringAfter('#', "").substringBefore('?').trim()
        if (fragment.isEmpty()) return null
        val standard = fragment.replace('-', '+').replace('_', '/').trimEnd('=')
        val padded = standard + "=".repeat((4 - standard.length % 4) % 4)
        return Base64.decode(padded)
    }

    // endregion

    // region MeshCore (meshcore://)

    private fun meshcoreContact(link: String): ShareLink? {
        val q = query(link)
        val pk = q["public_key"]?.let { HexCodec.decodeOrNull(it) }
            ?.takeIf { it.size == 32 }
            ?: return null
        val name = q["name"]?.takeIf { it.isNotBlank() }
        val contact = Contact(
            id = Contact.idFromPublicKey(pk),
            publicKey = pk,
            hexUserId = HexCodec.encode(pk.copyOfRange(0, 6)),
            shortName = meshCoreShortName(name),
            longName = name,
            role = if (q["type"] == "2") ContactRole.REPEATER else ContactRole.COMPANION,
            protocol = NodeProtocol.MESHCORE,
        )
        return ShareLink.AddContact(contact)
    }

    /** A `meshcore://channel/add?…` → [ShareLink.AddChannels] (the MeshCore analog of [meshtasticChannels]). */
    private fun meshcoreChannel(link: String): ShareLink? {
        val q = query(link)
        val name = q["name"]?.takeIf { it.isNotBlank() } ?: return null
        val secret = q["secret"]?.let(ChannelInput::keyBytesOrNull)
        val displayKey =
            if (name.startsWith("#")) {
                ""
            } else {
                HexCodec.encode(secret ?: return null)
            }
        val channel = SharedChannel(name, displayKey)
        return ShareLink.AddChannels(NodeProtocol.MESHCORE, listOf(channel))
    }

    /** A node advert packet (after the `meshcore://` prefix) → [ShareLink.AddContact]. */
    private fun meshcoreAdvert(link: String): ShareLink? {
        val hex = link.substring("meshcore://".length)
        val bytes = HexCodec.decodeOrNull(hex.take(hex.length / 2 * 2)) ?: return null
        val header = bytes.getOrNull(0)?.toInt() ?: return null
        if (((header and 0xFF) shr 2 and 0x0F) != PAYLOAD_TYPE_ADVERT) return null
        // Walk past the header, the transport codes (transport routes only) and the path to the
        // payload: public_key[32] + timestamp[4] + signature[64] + app_data.
        var o = 1
        when (header and 0x03) {
            ROUTE_TYPE_TRANSPORT_FLOOD, ROUTE_TYPE_TRANSPORT_DIRECT -> o += 4
        }
        bytes.getOrNull(o)?.toInt() ?: return null // no path_len
        o += 1 + (bytes[o].toInt() and 0x3F) * (((bytes[o].toInt() and 0xFF) shr 6) + 1)
        // Advert app_data layout: flags[1], then optional lat/lon[8], feat1[2], feat2[2], name.
        if (bytes.size < o + 32) return null
        val pk = bytes.copyOfRange(o, o + 32)
        var name: String? = null
        val flags = bytes.getOrNull(o + 100)?.toInt()?.and(0xFF)
        if (flags != null && flags and ADV_NAME_MASK != 0) {
            var p = o + 100 + 1
            if (flags and ADV_LATLON_MASK != 0) p += 8
            if (flags and ADV_FEAT1_MASK != 0) p += 2
            if (flags and ADV_FEAT2_MASK != 0) p += 2
            if (p < bytes.size) name = bytes.copyOfRange(p, bytes.size).decodeToString().trimEnd('\u0000').takeIf { it.isNotBlank() }
        }
        return ShareLink.AddContact(
            Contact(
                id = Contact.idFromPublicKey(pk),
                publicKey = pk,
                hexUserId = HexCodec.encode(pk.copyOfRange(0, 6)),
                shortName = meshCoreShortName(name),
                longName = name,
                // The flags' type nibble: repeater = 2, anything else a companion; no flags byte = unknown.
                role = flags?.let {
                    if (it and 0x0F == ADV_TYPE_REPEATER) ContactRole.REPEATER else ContactRole.COMPANION
                } ?: ContactRole.UNKNOWN,
                protocol = NodeProtocol.MESHCORE,
            ),
        )
    }

    // endregion

    // region shared

    private fun query(link: String): Map<String, String> =
        link.substringAfter('?', "").substringBefore('#')
            .split('&')
            .filter { '=' in it }
            .associate { pair -> percentDecode(pair.substringBefore('=')) to percentDecode(pair.substringAfter('=')) }

    private fun percentDecode(s: String): String {
        val out = ArrayList<Byte>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%' && i + 2 <= s.lastIndex) {
                val byte = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (byte != null) {
                    out.add(byte.toByte())
                    i += 3
                    continue
                }
            }
            if (c == '+') out.add(' '.code.toByte()) else out += c.toString().encodeToByteArray().toList()
            i++
        }
        return out.toByteArray().decodeToString()
    }

    private const val ADV_TYPE_REPEATER = 2
    private const val ADV_NAME_MASK = 0x80
    private const val ADV_LATLON_MASK = 0x10
    private const val ADV_FEAT1_MASK = 0x20
    private const val ADV_FEAT2_MASK = 0x40

    // endregion
}
