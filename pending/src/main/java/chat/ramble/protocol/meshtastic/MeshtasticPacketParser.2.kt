/*
 * Decodes FromRadio protobuf frames from a Meshtastic radio into Event values, and derives LoRa
 * channel frequencies from region and bandwidth. parse walks the outer frame and hands the first
 * recognised field tag to a sub-parser, which reads the nested message with its own ProtoReader;
 * parse then returns at once, so later fields in the same frame are not read. Each nested parser
 * starts from local defaults, overwrites them as tags arrive and skips unknown tags, so a missing
 * field leaves its default in the event. The frequency helpers are pure functions that share the
 * region profiles. numFreqSlots and computeChannelFrequency both build on slotWidthMhz, and
 * computeAutoChannelFrequency combines them with a DJB2 hash of the channel name.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.util.PositionPlausibility
import chat.ramble.util.currentTimeMs
import java.util.Locale

/**
 * Holds no mutable state: every function builds its own readers, so calls can be made in any order
 * and from any caller.
 */
object MeshtasticPacketParser {

    // ── FromRadio field tags ───────────────────────────────────────────────────────────────
    private const val FIELD_PACKET         = 2   // MeshPacket
    private const val FIELD_MY_INFO        = 3   // MyNodeInfo
    private const val FIELD_NODE_INFO      = 4   // NodeInfo
    private const val FIELD_CONFIG         = 5   // Config (LoRaConfig tag=6)
    private const val FIELD_CONFIG_COMPLETE_ID = 7 // config_complete_id
    private const val FIELD_METADATA       = 13  // DeviceMetadata
    private const val FIELD_CHANNEL        = 10  // Channel
    private const val FIELD_QUEUE_STATUS   = 11  // QueueStatus — tx-queue feedback

    // Broadcast node number (0xFFFFFFFF = all nodes on mesh)
    const val BROADCAST_NODE_NUM = 0xFFFFFFFFL

    // ── Known radio settings ──────────────────────────────────────────────────────────────
    private val presetNames = setOf(
        "LongFast", "LongSlow", "VeryLongSlow", "MediumSlow", "MediumFast",
        "ShortSlow", "ShortFast", "LongMod", "ShortTurbo", "LongTurbo",
        "LiteFast", "LiteSlow", "NarrowFast", "NarrowSlow", "TinyFast",
        "TinySlow", "MediumTurbo"
    )

    private val MODEM_PRESET_IDS = (0..16).toList()

    private val ALLOWED_BANDWIDTHS_HZ = listOf(15600, 62500, 125000, 250000, 500000)

    // Bandwidth code (kHz, truncated) → exact bandwidth in Hz
    private val FRACTIONAL_BANDWIDTH_CODES = mapOf(
        8    to 7800,
        10   to 10400,
        16   to 15600,
        21   to 20800,
        31   to 31250,
        42   to 41700,
        62   to 62500,
        200  to 203125,
        400  to 406250,
        800  to 812500,
        1600 to 1625000
    )

    private val ALLOWED_CODING_RATES = listOf(5, 6, 7, 8)

    private val REGION_IDS = ((1..29) + (32..37)).toList()

    /**
     * Per-region spacing and padding read by slotWidthMhz, numFreqSlots and
     * computeChannelFrequency; the standard profile adds neither.
     */
    private val PROFILE_STD        = RegionProfile(0f, 0f)
    private val PROFILE_LITE       = RegionProfile(0.4f, 0.0375f)
    private val PROFILE_NARROW     = RegionProfile(0f, 0.0104f)
    private val PROFILE_HAM_20KHZ  = RegionProfile(0f, 0.0022f)
    private val PROFILE_HAM_100KHZ = RegionProfile(0f, 0.01875f)

    /**
     * Parse a FromRadio protobuf frame.
     * Returns [Event.Unknown] when no handled field tag is present.
     */
    fun parse(nodeId: String, bytes: ByteArray): Event {
        // Outer fields are skipped through skipField with their tag, while nested messages below
        // use skipCurrent.
        val reader = ProtoReader(bytes)
        while (reader.hasNext()) {
            // Each handled branch returns, so a frame that carries several handled fields yields
            // only the event for the first one.
            when (val tag = reader.readTag()) {
                FIELD_PACKET         -> return parseMeshPacket(nodeId, reader.readBytes())
                FIELD_MY_INFO        -> return parseMyNodeInfo(nodeId, reader.readBytes())
                FIELD_NODE_INFO      -> return parseNodeInfo(nodeId, reader.readBytes())
                FIELD_CONFIG         -> return parseConfig(reader.readBytes())
                FIELD_CONFIG_COMPLETE_ID -> return Event.ConfigCompleteReceived(
                    reader.readVarint())
                FIELD_METADATA       -> return parseDeviceMetadata(reader.readBytes())
                FIELD_CHANNEL        -> return parseChannel(reader.readBytes())
                FIELD_QUEUE_STATUS   -> return parseQueueStatus(reader.readBytes())
                else                 -> reader.skipField(tag)   // skip all other fields
            }
        }
        // Reached for an empty frame or one holding only unhandled tags.
        return Event.Unknown
    }

    // ── QueueStatus (field 11) ─────────────────────────────────────────────

    private fun parseQueueStatus(bytes: ByteArray): Event {
        // Any field absent from the QueueStatus stays 0 in the event.
        val reader = ProtoReader(bytes)
        var res = 0
        var free = 0
        var maxlen = 0
        var meshPacketId = 0L
        while (reader.hasNext()) {
            when (val tag = reader.readTag()) {
                1 -> res        = reader.readVarint().toInt()
                2 -> free       = reader.readVarint().toInt()
                3 -> maxlen     = reader.readVarint().toInt()
                // Masked to the low 32 bits so the id is unsigned, like the packet ids read in
                // peekOverAir.
                4 -> meshPacketId = reader.readVarint() and 0xFFFFFFFFL
                else -> reader.skipField(tag)
            }
        }
        return Event.QueueStatus(res, free, maxlen, meshPacketId)
    }

    // ── Over-the-air probe ────────────────────────────────────────────────────────────────

    fun isHeardOverAir(bytes: ByteArray): Boolean = peekOverAir(bytes) != null

    // Reads only the header fields of an embedded MeshPacket without decoding its payload.
    // Returns null when the packet came via MQTT or carries no radio reception data.
    fun peekOverAir(bytes: ByteArray): HeardPacketHeader? {
        val reader = ProtoReader(bytes)
        while (reader.hasNext()) {
            val tag = reader.readTag()
            // Only the first packet field is examined; the function returns inside this branch
            // whatever the packet contains.
            if (tag == FIELD_PACKET) {
                val packet = ProtoReader(reader.readBytes())
                var viaMqtt = false
                var relayNode = 0L
                var from = 0L
                var packetId = 0L
                var rxSnr = 0f
                var portnum: Int? = null
                while (packet.hasNext()) {
                    when (packet.readTag()) {
                        // Unsigned masking: a node number with the top bit set, read as a negative
                        // Int such as -2, becomes 0xFFFFFFFE instead.
                        1  -> from = packet.readFixed32().toLong() and 0xFFFFFFFFL
                        4  -> {
                            // Set to 0 before decoding, so a payload without a portnum tag reports
                            // 0; portnum stays null only when the packet has no payload field at
                            // all.
                            portnum = 0
                            val decoded = ProtoReader(packet.readBytes())
                            try {
                                while (decoded.hasNext()) {
                                    if (decoded.readTag() == 1) {
                                        portnum = decoded.readVarint().toInt()
                                    } else {
                                        decoded.skipCurrent()
                                    }
                                }
                            } catch (e: Exception) {
                                // A malformed payload still leaves the header usable.
                            }
                        }
                        6  -> packetId = packet.readFixed32().toLong() and 0xFFFFFFFFL
                        // SNR arrives as raw float bits in a fixed32 field.
                        8  -> rxSnr = Float.fromBits(packet.readFixed32())
                        14 -> viaMqtt = packet.readVarint() != 0L
                        19 -> relayNode = packet.readVarint() and 0xFFFFFFFFL
                        else -> packet.skipCurrent()
                    }
                }
                // Counts as heard over the air only when the packet was not marked as via MQTT and
                // carries a non-zero receive SNR or a non-zero relay node.
                return if (!viaMqtt && (rxSnr != 0f || relayNode != 0L)) {
                    HeardPacketHeader(from, packetId, portnum)
                } else {
                    null
                }
            }
            // Non-packet fields that come before the packet are skipped by their wire type.
            reader.skipField(tag)
        }
        return null
    }

    // ── DeviceMetadata (field 13) ─────────────────────────────────────────

    private fun parseDeviceMetadata(bytes: ByteArray): Event {
        val reader = ProtoReader(bytes)
        // Only tag 1, the firmware version string, is kept; if it is absent the event carries an
        // empty string.
        var firmwareVersion = ""
        while (reader.hasNext()) {
            if (reader.readTag() == 1) {
                firmwareVersion = reader.readString()
            } else {
                reader.skipCurrent()
            }
        }
        return Event.DeviceMetadataReceived(firmwareVersion)
    }

    // ── MyNodeInfo (field 3) ──────────────────────────────────────────────

    private fun parseMyNodeInfo(nodeId: String, bytes: ByteArray): Event {
        val reader = ProtoReader(bytes)
        var myNodeNum = 0L
        while (reader.hasNext()) {
            if (reader.readTag() == 1) {
                myNodeNum = reader.readVarint()
            } else {
                reader.skipCurrent()
            }
        }
        // Zero-padded lowercase hex of the node number; for example, 0x1a2b becomes "00001a2b".
        val hexId = myNodeNum.toString(16).padStart(8, '0')
        // Only the node number is read here, so the other event fields get fixed placeholders:
        // empty names, role CLIENT and false.
        return Event.MyNodeInfoReceived(myNodeNum, "", "", "CLIENT", false, hexId)
    }

    // ── NodeInfo (field 4) ────────────────────────────────────────────────

    private fun parseNodeInfo(nodeId: String, bytes: ByteArray): Event {
        // Fields start at defaults and the nested User and Position messages are decoded in place,
        // so when a tag repeats, its last occurrence wins.
        val reader = ProtoReader(bytes)
        var userId = ""
        var longName = ""
        var hwModel = ""
        // Default role, used when the User message carries no role tag.
        var roleName = "CLIENT"
        var nodeNum = 0L
        var lastHeard = 0L
        var publicKey: ByteArray? = null
        var lat: Double? = null
        var lon: Double? = null
        var isFavorite = false
        var isMuted = false
        var snr: Float? = null
        var hopsAway: Int? = null
        var userBytes: ByteArray? = null
        var shortName = ""
        while (reader.hasNext()) {
            when (reader.readTag()) {
                1  -> nodeNum = reader.readVarint()
                2  -> {
                    // The raw User bytes are kept and passed on in the event alongside the fields
                    // parsed from them.
                    userBytes = reader.readBytes()
                    val user = ProtoReader(userBytes)
                    while (user.hasNext()) {
                        when (user.readTag()) {
                            1 -> userId    = user.readString()
                            2 -> longName  = user.readString()
                            3 -> shortName = user.readString()
                            // The hardware model is stored as its numeric enum value in decimal
                            // text.
                            5 -> hwModel   = user.readVarint().toString()
                            7 -> roleName  = meshtasticRoleName(user.readVarint().toInt())
                            8 -> publicKey = user.readBytes()
                            else -> user.skipCurrent()
                        }
                    }
                }
                3  -> {
                    val position = ProtoReader(reader.readBytes())
                    while (position.hasNext()) {
                        when (position.readTag()) {
                            // Coordinates are signed fixed32 integers in units of 1e-7 degrees;
                            // for example, 375000000 gives 37.5, and negative values keep southern
                            // and western positions.
                            1 -> lat = position.readFixed32() * 1e-7
                            2 -> lon = position.readFixed32() * 1e-7
                            else -> position.skipCurrent()
                        }
                    }
                }
                4  -> {
                    val value = reader.readFixed32AsFloat()
                    // A zero SNR is treated as not reported and leaves snr null.
                    if (value != 0f) snr = value
                }
                // lastHeard is unsigned seconds, and the mask stops a high-bit value from turning
                // negative.
                5  -> lastHeard = reader.readFixed32().toLong() and 0xFFFFFFFFL
                9  -> hopsAway = reader.readVarint().toInt()
                10 -> isFavorite = reader.readVarint() != 0L
                14 -> isMuted = reader.readVarint() != 0L
                else -> reader.skipCurrent()
            }
        }
        // Fall back to the node number when the user id is missing.
        val nodeHex = userId.removePrefix("!").lowercase(Locale.ROOT)
            .ifEmpty { nodeNum.toString(16).padStart(8, '0') }
        val role = meshtasticContactRole(roleName)
        // A key rejected by Contact.isLowEntropyKey is still stored on the contact but not used
        // for its id, which then falls back to a provisional id built from nodeHex.
        val usableKey = publicKey?.takeIf { !Contact.isLowEntropyKey(it) }
        val contactId = if (usableKey != null) {
            Contact.idFromPublicKey(usableKey)
        } else {
            Contact.provisionalMeshtasticId(nodeHex)
        }
        // Converts seconds to milliseconds, so 1700000000 becomes 1700000000000; zero stays zero.
        val lastHeardMs = if (lastHeard > 0L) 1000L * lastHeard else 0L
        // Both coordinates must be present and plausible; otherwise the contact has no position.
        val position = if (lat != null && lon != null && PositionPlausibility.isPlausibleDeg(lat, lon)) {
            GeoPosition(lat, lon)
        } else {
            null
        }
        // The update time is the parse time, not a time from the frame, and it uses the same
        // condition as position, so the two are null together.
        val positionUpdatedMs = if (lat != null && lon != null && PositionPlausibility.isPlausibleDeg(lat, lon)) {
            currentTimeMs()
        } else {
            null
        }
        // Empty names and hardware model become null, and lastHeardMs fills two consecutive
        // Contact parameters.
        val contact = Contact(
            contactId,
            publicKey,
            nodeHex,
            shortName.takeIf { it.isNotEmpty() },
            longName.takeIf { it.isNotEmpty() },
            hwModel.takeIf { it.isNotEmpty() },
            position,
            positionUpdatedMs,
            role,
            NodeProtocol.MESHTASTIC,
            lastHeardMs,
            lastHeardMs,
            isFavorite,
            isMuted = isMuted
        )
        // fromNodeDb is always true because this path only handles NodeInfo frames.
        return Event.NodeInfoReceived(
            contact,
            snr = snr,
            hopsAway = hopsAway,
            fromNodeDb = true,
            userBytes = userBytes
        )
    }

    // ── Channel (field 10) ────────────────────────────────────────────────

    private fun parseChannel(bytes: ByteArray): Event {
        // A channel with no role or index tag reads as index 0 and role 0.
        val reader = ProtoReader(bytes)
        var role = 0
        var psk: ByteArray? = null
        var name = ""
        var index = 0
        while (reader.hasNext()) {
            when (reader.readTag()) {
                1 -> index = reader.readVarint().toInt()
                2 -> {
                    val settings = ProtoReader(reader.readBytes())
                    while (settings.hasNext()) {
                        when (settings.readTag()) {
                            2 -> psk  = settings.readBytes()
                            3 -> name = settings.readString()
                            else -> settings.skipCurrent()
                        }
                    }
                }
                3 -> role = reader.readVarint().toInt()
                else -> reader.skipCurrent()
            }
        }
        // Disabled secondary channels are ignored.
        if (role == 0 && index != 0) return Event.Unknown
        // Index 0 is always reported, even with role 0; psk is null when the settings carry no key
        // field.
        return Event.ChannelReceived(index, name, psk)
    }

    // ── Config (field 5) ──────────────────────────────────────────────────

    private fun parseConfig(bytes: ByteArray): Event {
        val reader = ProtoReader(bytes)
        while (reader.hasNext()) {
            // Only the LoRa variant, tag 6, is decoded; a Config that carries any other variant
            // falls through to Event.Unknown.
            if (reader.readTag() == 6) {
                val lora = ProtoReader(reader.readBytes())
                // Defaults to true, so an absent field reads as transmit enabled; every other
                // setting defaults to zero or false.
                var txEnabled = true
                var usePreset = false
                var modemPreset = 0
                var bandwidth = 0
                var spreadFactor = 0
                var codingRate = 0
                var channelNum = 0
                var region = 0
                var txPower = 0
                var hopLimit = 0
                var overrideFrequency = 0f
                while (lora.hasNext()) {
                    when (lora.readTag()) {
                        1  -> usePreset    = lora.readVarint() != 0L
                        2  -> modemPreset  = lora.readVarint().toInt()
                        3  -> bandwidth    = lora.readVarint().toInt()
                        4  -> spreadFactor = lora.readVarint().toInt()
                        5  -> codingRate   = lora.readVarint().toInt()
                        7  -> region       = lora.readVarint().toInt()
                        8  -> hopLimit     = lora.readVarint().toInt()
                        9  -> txEnabled    = lora.readVarint() != 0L
                        10 -> txPower      = lora.readVarint().toInt()
                        11 -> channelNum   = lora.readVarint().toInt()
                        // The override frequency arrives as raw float bits and stays 0 when the
                        // field is absent.
                        14 -> overrideFrequency = Float.fromBits(lora.readFixed32())
                        else -> lora.skipCurrent()
                    }
                }
                return Event.LoRaConfigReceived(
                    usePreset, modemPreset, bandwidth, spreadFactor, codingRate,
                    channelNum, overrideFrequency, region, txEnabled, txPower, hopLimit
                )
            }
            reader.skipCurrent()
        }
        return Event.Unknown
    }

    // ── Channel frequency ─────────────────────────────────────────────────────────────────

    fun computeChannelFrequency(region: Int, channelNum: Int, bandwidthKhz: Int): Float {
        // A non-positive channel number or bandwidth, or a region with no range, returns 0 to mean
        // no frequency.
        if (channelNum <= 0 || bandwidthKhz <= 0) return 0f
        val range = regionRangeMhz(region) ?: return 0f
        val channelWidthMhz = slotWidthMhz(region, bandwidthKhz)
        // Gives the centre of slot n: the range start, plus half the bandwidth, plus one padding,
        // plus n-1 slot pitches. For example, with a range starting at 902 MHz, a bandwidth
        // resolving to 0.25 MHz, zero spacing and zero padding, channel 20 gives 902 + 0.125 +
        // 0.25 * 19 = 906.875 MHz.
        return range.first + exactBandwidthKhz(bandwidthKhz) / 1000f / 2f +
               regionProfile(region).paddingMhz + channelWidthMhz * (channelNum - 1)
    }

    // Channel pitch for a region at a bandwidth: spacing + padding on both sides + bandwidth.
    private fun slotWidthMhz(region: Int, bandwidthKhz: Int): Float {
        val profile = regionProfile(region)
        return profile.spacingMhz + profile.paddingMhz * 2f + exactBandwidthKhz(bandwidthKhz) / 1000f
    }

    // DJB2 hash over the UTF-8 bytes, kept to unsigned 32 bits.
    private fun djb2(str: String): Long {
        // Starts from 5381, and each byte makes the hash hash * 33 + byte, masked to 32 bits; for
        // example, "a" gives 5381 * 33 + 97 = 177670.
        var hash = 5381L
        for (b in str.encodeToByteArray()) {
            // Bytes are widened as unsigned, so bytes of non-ASCII characters add 128 to 255
            // rather than negative values.
            hash = (((hash shl 5) + hash + (b.toInt() and 0xFF)) and 0xFFFFFFFFL)
        }
        return hash
    }

    // Number of channel slots that fit in the region's frequency range at the given
    // bandwidth, rounded to the nearest whole slot.
    fun numFreqSlots(region: Int, bandwidthKhz: Int): Int? {
        if (bandwidthKhz <= 0) return null
        val range = regionRangeMhz(region) ?: return null
        val slotWidth = slotWidthMhz(region, bandwidthKhz)
        if (slotWidth <= 0f) return null
        // + spacing because the last slot needs no trailing spacing.
        val spacing = regionProfile(region).spacingMhz
        // For example, a 26 MHz range with zero spacing and 0.25 MHz slots gives 104 + 0.5,
        // truncated to 104; a result of 0 becomes null.
        return (((range.second - range.first + spacing) / slotWidth) + 0.5f).toInt().takeIf { it > 0 }
    }

    // Auto-compute the channel frequency from the primary channel name hash.
    fun computeAutoChannelFrequency(
        region: Int, bandwidthKhz: Int,
        primaryChannelName: String, usePreset: Boolean, modemPreset: Int
    ): Float {
        // If the region or bandwidth yields no slot count, no frequency can be derived and 0 is
        // returned.
        val numSlots = numFreqSlots(region, bandwidthKhz) ?: return 0f

        // A region with a pinned slot skips the hash entirely; a pinned slot beyond the slot count
        // yields 0.
        regionOverrideSlot(region).takeIf { it > 0 }?.let { pinned ->
            return if (pinned <= numSlots) computeChannelFrequency(region, pinned, bandwidthKhz)
                   else 0f   // out of range
        }

        // The hash key is the primary channel name if there is one, else the preset name when
        // presets are in use, else the literal Custom.
        val hashKey = primaryChannelName.ifEmpty {
            if (usePreset) modemPresetName(modemPreset) else "Custom"
        }
        // The hash modulo the slot count gives 0 to numSlots-1, shifted to be 1-based; for
        // example, hash 177670 with 104 slots gives 177670 % 104 = 38, so channel 39.
        val channelNum = ((djb2(hashKey) % numSlots).toInt()) + 1   // 1-indexed
        return computeChannelFrequency(region, channelNum, bandwidthKhz)
    }
}
