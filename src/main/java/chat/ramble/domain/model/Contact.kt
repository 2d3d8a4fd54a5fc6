/*
 * Holds one mesh or APRS contact and derives from its raw fields everything the UI shows:
 * category, display names, avatar label, avatar colour parameters and APRS icon. protocol and role
 * together choose the category, and category in turn gates the avatar palette and the MeshCore
 * labelling rules. The companion builds and parses prefixed contact ids ("mt:", "mc:synth:",
 * "mc:unk:", "aprs:") and formats labels for senders that have no Contact. equals and hashCode are
 * written out by hand so publicKey is compared by content, not by array identity.
 */
package chat.ramble.domain.model

import chat.ramble.protocol.aprs.AprsPhg
import chat.ramble.protocol.aprs.AprsSymbol
import chat.ramble.protocol.aprs.AprsSymbolIcon
import chat.ramble.util.firstCodePointString
import chat.ramble.util.takeCodePoints

/**
 * For APRS contacts hexUserId holds the callsign with optional SSID, such as "N0CALL-9", which
 * colorKey and avatarBrightnessShift split on the dash.
 */
data class Contact(
    val id: String,
    val publicKey: ByteArray? = null,
    val hexUserId: String,
    val shortName: String? = null,
    val longName: String? = null,
    val hardwareModel: String? = null,
    val position: GeoPosition? = null,
    val positionUpdatedMs: Long? = null,
    val role: ContactRole = ContactRole.UNKNOWN,

    val protocol: NodeProtocol,

    val firstSeenMs: Long = 0L,
    val lastSeenMs: Long = 0L,

    val isFavorite: Boolean = false,

    val isBlocked: Boolean = false,

    val isMuted: Boolean = false,

    val lastDmNetworkId: String? = null,

    val lastDmNodeId: String? = null,

    val signsPackets: Boolean = false,

    val statusMessage: String? = null,

    val statusMessageUpdatedMs: Long? = null,

    val shortNameHint: String? = null,

    val aprsSymbol: String? = null,

    val aprsComment: String? = null,

    val aprsPhg: String? = null,
) {
    /**
     * This is separate from category, so a CLIENT_BASE node can be messaged even though category
     * files it under INFRASTRUCTURE.
     */
    val isMessagable: Boolean get() = role in setOf(ContactRole.CLIENT, ContactRole.CLIENT_MUTE, ContactRole.CLIENT_HIDDEN, ContactRole.CLIENT_BASE, ContactRole.COMPANION, ContactRole.APRS_STATION)

    val hasLowEntropyKey: Boolean get() = publicKey?.let { isLowEntropyKey(it) } ?: false

    /**
     * Roles are matched per protocol, so a role from another protocol falls to OTHER; for example,
     * MESHCORE with CLIENT gives OTHER.
     */
    val category: ContactCategory
        get() = when (protocol) {
            NodeProtocol.MESHTASTIC -> when (role) {
                ContactRole.CLIENT, ContactRole.CLIENT_MUTE, ContactRole.CLIENT_HIDDEN -> ContactCategory.CHAT
                ContactRole.CLIENT_BASE, ContactRole.ROUTER, ContactRole.ROUTER_LATE -> ContactCategory.INFRASTRUCTURE
                else -> ContactCategory.OTHER
            }
            NodeProtocol.MESHCORE -> when (role) {
                ContactRole.COMPANION -> ContactCategory.CHAT
                ContactRole.REPEATER -> ContactCategory.INFRASTRUCTURE
                else -> ContactCategory.OTHER
            }
            NodeProtocol.APRS -> when (role) {
                ContactRole.APRS_STATION -> ContactCategory.CHAT
                ContactRole.APRS_DIGIPEATER, ContactRole.APRS_IGATE, ContactRole.APRS_WEATHER,
                    -> ContactCategory.INFRASTRUCTURE
                else -> ContactCategory.OTHER
            }
            else -> ContactCategory.OTHER
        }

    /**
     * With both names null and hexUserId "a1b2c3d4", this gives "!a1b2c3d4".
     */
    val displayName: String
        get() = longName ?: shortName ?: "!$hexUserId"

    /**
     * Branch order matters: APRS and MeshCore infrastructure come first, and shortNameHint is used
     * only when a Meshtastic node has neither a shortName nor a longName. The generic longName
     * branch drops empty words left by repeated spaces, joins the first-code-point strings of up
     * to two words, and uppercases the result.
     */
    val avatarLabel: String
        get() = when {
            protocol == NodeProtocol.APRS -> hexUserId
            protocol == NodeProtocol.MESHCORE && category == ContactCategory.INFRASTRUCTURE -> meshCoreKeyPrefix
            protocol == NodeProtocol.MESHTASTIC && shortName != null -> shortName.takeCodePoints(4)
            protocol == NodeProtocol.MESHTASTIC && longName == null && shortNameHint != null -> shortNameHint.takeCodePoints(4)
            protocol == NodeProtocol.MESHCORE -> meshCoreShortName(longName) ?: meshCoreKeyPrefix
            longName != null -> longName.split(" ")
                .filter { it.isNotEmpty() }
                .map { it.firstCodePointString() }
                .take(2)
                .joinToString("")
                .uppercase()
            else -> hexUserId.takeLast(4)
        }

    /**
     * With MESHCORE_KEY_PREFIX_HEX = 4, "ab12cd34" gives "AB12".
     */
    val meshCoreKeyPrefix: String get() = hexUserId.take(MESHCORE_KEY_PREFIX_HEX).uppercase()

    /**
     * Unlike avatarLabel, this does not shorten shortName, ignores shortNameHint and skips an
     * empty shortName; "12345678" with no names falls back to "5678".
     */
    val shortLabel: String
        get() = when {
            protocol == NodeProtocol.APRS -> hexUserId
            protocol == NodeProtocol.MESHCORE && category == ContactCategory.INFRASTRUCTURE -> meshCoreKeyPrefix
            protocol == NodeProtocol.MESHCORE -> meshCoreShortName(longName) ?: meshCoreKeyPrefix
            !shortName.isNullOrEmpty() -> shortName
            else -> hexUserId.takeLast(4)
        }

    /**
     * Stripping the SSID makes "N0CALL-1" and "N0CALL-9" share a palette slot, hue and saturation;
     * only the brightness tells them apart.
     */
    private val colorKey: String get() =
        if (protocol == NodeProtocol.APRS) hexUserId.substringBefore('-') else hexUserId

    // Only chat contacts get a palette index; everything else gets -1.
    val avatarColorIndex: Int
        get() = if (category == ContactCategory.CHAT) {
            (colorKey.hashCode() and 0x7FFF_FFFF) % 10
        } else {
            -1
        }

    /**
     * Masking with 0x7FFF_FFFF clears the sign bit so the remainder is 0..70, which gives a hue
     * shift from -35 to +35. Reversing the key decorrelates this value from avatarColorIndex.
     */
    val avatarHueShift: Float
        get() = ((colorKey.reversed().hashCode() and 0x7FFF_FFFF) % 71) - 35f

    /**
     * The remainder 0..30 is divided by 100 before the offset is added, so the result lies between
     * 0.85 and 1.15.
     */
    val avatarSaturationShift: Float
        get() = ((colorKey.hashCode() xor 0x5A5A_5A5A) and 0x7FFF_FFFF) % 31 / 100f + 0.85f

    /**
     * Outside APRS, the remainder 0..20 maps to 0.90..1.10, the same range aprsSsidBrightness
     * produces.
     */
    val avatarBrightnessShift: Float
        get() = if (protocol == NodeProtocol.APRS) {
            aprsSsidBrightness(hexUserId)
        } else {
            ((hexUserId.reversed().hashCode() xor 0x3C3C_3C3C) and 0x7FFF_FFFF) % 21 / 100f + 0.90f
        }

    /**
     * Non-APRS contacts return null. APRS contacts fall back to STATION when aprsSymbol is null or
     * the parse chain yields null.
     */
    val aprsIcon: AprsSymbolIcon?
        get() = if (protocol == NodeProtocol.APRS) {
            (aprsSymbol?.let { AprsSymbol.parse(it) }?.icon ?: AprsSymbolIcon.STATION)
        } else {
            null
        }

    companion object {
        const val APRS_ID_PREFIX = "aprs:"
        const val PROVISIONAL_MT_PREFIX = "mt:"
        const val PROVISIONAL_MC_PREFIX = "mc:synth:"
        const val UNKNOWN_REPEATER_ID_PREFIX = "mc:unk:"
        const val MESHCORE_KEY_PREFIX_HEX = 4

        private val LOW_ENTROPY_KEYS = setOf(
            "f062caeb2ba69010bc230f8e4a491ef27d32f30510eca91dfa76dd4f64fc6e4c",
        )

        /**
         * Masking with 0xFF keeps negative bytes from printing a sign, and padStart keeps two
         * digits per byte: byte -1 gives "ff" and 10 gives "0a". Output is lowercase.
         */
        fun idFromPublicKey(publicKey: ByteArray): String =
            buildString(publicKey.size * 2) {
                for (b in publicKey) append((b.toInt() and 0xFF).toString(16).padStart(2, '0'))
            }

        /**
         * Compares the lowercase hex form against LOW_ENTROPY_KEYS.
         */
        fun isLowEntropyKey(publicKey: ByteArray): Boolean =
            idFromPublicKey(publicKey) in LOW_ENTROPY_KEYS

        fun provisionalMeshtasticId(hexUserId: String): String =
            "$PROVISIONAL_MT_PREFIX${hexUserId.lowercase()}"

        fun syntheticMeshCoreId(hexFromName: String): String =
            "$PROVISIONAL_MC_PREFIX${hexFromName.lowercase()}"

        fun aprsId(callSsid: String): String = "$APRS_ID_PREFIX${callSsid.uppercase()}"

        // Unknown repeaters render as [HEX], APRS ids as the uppercased callsign, everything else as !hex
        fun unknownSenderLabel(contactId: String): String {
            unknownRepeaterLabelOrNull(contactId)?.let { return it }
            return if (contactId.startsWith(APRS_ID_PREFIX)) {
                contactId.removePrefix(APRS_ID_PREFIX).uppercase()
            } else {
                "!" + contactId.substringAfterLast(":").lowercase()
            }
        }

        // bit-reverses the SSID (0–15) and maps it to a 0.90–1.10 brightness factor
        fun aprsSsidBrightness(callSsid: String): Float {
            // A missing dash defaults to SSID 0, non-numeric text also gives 0, and "-20" is
            // clamped to 15.
            val ssid = callSsid.substringAfter('-', "0").toIntOrNull()?.coerceIn(0, 15) ?: 0
            var rev = 0
            // Reversing the four bits spreads neighbouring SSIDs apart: 1 becomes 8 and 2 becomes
            // 4.
            for (i in 0 until 4) if ((ssid and (1 shl i)) != 0) rev = rev or (1 shl (3 - i))
            // The factor 0.013333334 is 0.2/15, so rev 15 gives 1.10; for SSID 1, rev 8 gives
            // about 1.007.
            return rev * 0.013333334f + 0.90f
        }

        /**
         * For example, network "net1" and target "AB" give "mc:unk:net1:ab". The target goes last
         * so its label can be recovered with substringAfterLast.
         */
        fun unknownRepeaterId(networkId: String, targetHex: String): String =
            "$UNKNOWN_REPEATER_ID_PREFIX$networkId:${targetHex.lowercase()}"

        fun isUnknownRepeaterId(id: String?): Boolean =
            id != null && id.startsWith(UNKNOWN_REPEATER_ID_PREFIX)

        fun unknownRepeaterLabelOrNull(id: String?): String? =
            if (isUnknownRepeaterId(id)) "[${id!!.substringAfterLast(':').uppercase()}]" else null

        /**
         * Unknown-repeater and APRS ids are not treated as provisional.
         */
        fun isProvisionalId(id: String): Boolean =
            id.startsWith(PROVISIONAL_MT_PREFIX) || id.startsWith(PROVISIONAL_MC_PREFIX)
    }

    /**
     * Arrays use identity in the generated data-class equals, so this override compares publicKey
     * with contentEquals instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Contact) return false
        return id == other.id
            && publicKey.contentEquals(other.publicKey)
            && hexUserId == other.hexUserId
            && shortName == other.shortName
            && longName == other.longName
            && hardwareModel == other.hardwareModel
            && position == other.position
            && positionUpdatedMs == other.positionUpdatedMs
            && role == other.role
            && protocol == other.protocol
            && firstSeenMs == other.firstSeenMs
            && lastSeenMs == other.lastSeenMs
            && isFavorite == other.isFavorite
            && isBlocked == other.isBlocked
            && isMuted == other.isMuted
            && lastDmNetworkId == other.lastDmNetworkId
            && lastDmNodeId == other.lastDmNodeId
            && signsPackets == other.signsPackets
            && statusMessage == other.statusMessage
            && statusMessageUpdatedMs == other.statusMessageUpdatedMs
            && shortNameHint == other.shortNameHint
            && aprsSymbol == other.aprsSymbol
            && aprsComment == other.aprsComment
            && aprsPhg == other.aprsPhg
    }

    /**
     * Mixes only a subset of the fields compared in equals, with the usual 31 multiplier. Every
     * field used here is also compared by equals, so equal contacts still hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (publicKey?.contentHashCode() ?: 0)
        result = 31 * result + (shortName?.hashCode() ?: 0)
        result = 31 * result + (longName?.hashCode() ?: 0)
        result = 31 * result + role.hashCode()
        result = 31 * result + lastSeenMs.hashCode()
        result = 31 * result + isFavorite.hashCode()
        result = 31 * result + isBlocked.hashCode()
        result = 31 * result + isMuted.hashCode()
        result = 31 * result + (statusMessage?.hashCode() ?: 0)
        return result
    }
}

/** Compact summary of the APRS PHG data carried on this contact.
 *  `null` when none. */
val Contact.aprsPhgSummary: String?
    get() = AprsPhg.parse(aprsPhg)?.summary
