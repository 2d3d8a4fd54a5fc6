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
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.Reaction
import chat.ramble.protocol.meshcore.MeshCoreChannelData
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

    val MODEM_PRESET_IDS = (0..16).toList()

    val ALLOWED_BANDWIDTHS_HZ = listOf(15600, 62500, 125000, 250000, 500000)

    // Bandwidth code (kHz, truncated) → exact bandwidth in Hz
    /**
     * Maps a kHz bandwidth code to its exact Hz value for bandwidths that are not a whole number
     * of kHz; codes missing from the map are taken as plain kHz by all three bandwidth helpers.
     */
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

    val ALLOWED_CODING_RATES = listOf(5, 6, 7, 8)

    val REGION_IDS = ((1..29) + (32..37)).toList()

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
            hops = hopsAway,
            isCached = true,
            userProto = userBytes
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



    /**
     * Maps a frequency to its 1-based slot: slots start half a bandwidth plus the region
     * padding above the region's lower edge and are [slotWidthMhz] apart. Null when the
     * input is invalid or the slot falls outside the region.
     */
    fun computeSlotFromFrequency(region: Int, frequencyMhz: Float, bandwidthKhz: Int): Int? {
        if (frequencyMhz <= 0.0f || bandwidthKhz <= 0) return null
        val (startMhz, _) = regionRangeMhz(region) ?: return null
        val slotWidth = slotWidthMhz(region, bandwidthKhz)
        if (slotWidth <= 0.0f) return null
        val firstCenterMhz = startMhz + exactBandwidthKhz(bandwidthKhz) / 2000.0f + regionProfile(region).paddingMhz
        // Adding 0.5 before toInt rounds to the nearest slot. For example, with an exact bandwidth
        // of 250 kHz, zero padding and a 0.25 MHz slot width in region 1, the first center is
        // 902.125 MHz, and 906.875 MHz gives 4.75 / 0.25 + 0.5 = 19.5, which truncates to 19 and
        // becomes slot 20. Because toInt truncates toward zero, ratios down to -1.5 still give
        // slot 1.
        val slot = ((frequencyMhz - firstCenterMhz) / slotWidth + 0.5f).toInt() + 1
        if (slot < 1) return null
        // The upper bound comes from numFreqSlots, and a null there makes the whole result null.
        val max = maxFrequencySlot(region, bandwidthKhz) ?: return null
        return if (slot > max) null else slot
    }

    fun isPresetName(name: String): Boolean = presetNames.contains(name)

    fun modemPresetName(preset: Int): String = when (preset) {
        0 -> "LongFast"
        1 -> "LongSlow"
        2 -> "VeryLongSlow"
        3 -> "MediumSlow"
        4 -> "MediumFast"
        5 -> "ShortSlow"
        6 -> "ShortFast"
        7 -> "LongMod"
        8 -> "ShortTurbo"
        9 -> "LongTurbo"
        10 -> "LiteFast"
        11 -> "LiteSlow"
        12 -> "NarrowFast"
        13 -> "NarrowSlow"
        14 -> "TinyFast"
        15 -> "TinySlow"
        16 -> "MediumTurbo"
        else -> "Unknown"
    }

    /**
     * A code found in the map returns its exact Hz; any other code is multiplied by 1000, so 125
     * becomes 125000 unless 125 is a key.
     */
    fun bandwidthKhzToHz(kHz: Int): Int = FRACTIONAL_BANDWIDTH_CODES[kHz] ?: (kHz * 1000)

    fun exactBandwidthKhz(bandwidthKhz: Int): Float =
        (FRACTIONAL_BANDWIDTH_CODES[bandwidthKhz] ?: (bandwidthKhz * 1000)) / 1000.0f

    /**
     * Reverse lookup by linear scan over the map's values. A Hz value found in the map returns its
     * code, and any other value is divided by 1000 with truncation, so 62999 becomes 62.
     */
    fun bandwidthHzToKhz(hz: Int): Int =
        FRACTIONAL_BANDWIDTH_CODES.entries.firstOrNull { it.value == hz }?.key ?: (hz / 1000)

    /**
     * The Float's shortest decimal form is scaled, and rint rounds to the nearest integer with
     * ties going to even, so 869.525f gives 869525000 rather than its binary value's 869525024.
     * Zero or negative input returns 0.
     */
    fun mhzToHz(mhz: Float): Long = if (mhz <= 0.0f) 0L else Math.rint(mhz.toString().toDouble() * 1E06).toLong()

    /**
     * Shows one decimal when the value is a multiple of 100 Hz and two otherwise. For example,
     * 125000 gives "125 kHz", 812500 gives "812.5 kHz" and 31250 gives "31.25 kHz".
     */
    fun formatBandwidthHz(hz: Int): String {
        val rem = hz % 1000
        return when {
            rem == 0 -> "${hz / 1000} kHz"
            hz % 100 == 0 -> "${hz / 1000}.${rem / 100} kHz"
            else -> "${hz / 1000}.${(rem / 10).toString().padStart(2, '0')} kHz"
        }
    }

    /**
     * meshcore widens the lower bound from 7 to 5, so the result is 5..12 or 7..12.
     */
    fun allowedSpreadFactors(meshcore: Boolean): List<Int> =
        (if (meshcore) 5..12 else 7..12).toList()

    fun regionName(region: Int): String = when (region) {
        0 -> "UNSET"
        1 -> "US"
        2 -> "EU_433"
        3 -> "EU_868"
        4 -> "CN"
        5 -> "JP"
        6 -> "ANZ"
        7 -> "KR"
        8 -> "TW"
        9 -> "RU"
        10 -> "IN"
        11 -> "NZ_865"
        12 -> "TH"
        13 -> "LORA_24"
        14 -> "UA_433"
        15 -> "UA_868"
        16 -> "MY_433"
        17 -> "MY_919"
        18 -> "SG_923"
        19 -> "PH_433"
        20 -> "PH_868"
        21 -> "PH_915"
        22 -> "ANZ_433"
        23 -> "KZ_433"
        24 -> "KZ_863"
        25 -> "NP_865"
        26 -> "BR_902"
        27 -> "ITU1_2M"
        28 -> "ITU2_2M"
        29 -> "EU_866"
        30 -> "EU_874"
        31 -> "EU_917"
        32 -> "EU_N_868"
        33 -> "ITU3_2M"
        34 -> "ITU1_70CM"
        35 -> "ITU2_70CM"
        36 -> "ITU3_70CM"
        37 -> "ITU2_125CM"
        else -> "Unknown"
    }

    /**
     * Regions 27, 28 and 33 share one profile, and regions 34 to 37 share another. Every region
     * not listed, including unknown ones, falls back to PROFILE_STD.
     */
    fun regionProfile(region: Int): RegionProfile = when (region) {
        27, 28, 33 -> PROFILE_HAM_20KHZ
        29 -> PROFILE_LITE
        32 -> PROFILE_NARROW
        34, 35, 36, 37 -> PROFILE_HAM_100KHZ
        else -> PROFILE_STD
    }

    /** Lower and upper edge of the region's band in MHz, or null for regions without one. */
    fun regionRangeMhz(region: Int): Pair<Float, Float>? = when (region) {
        1 -> 902.0f to 928.0f
        2 -> 433.0f to 434.0f
        3 -> 869.4f to 869.65f
        4 -> 470.0f to 510.0f
        5 -> 920.5f to 923.5f
        6 -> 915.0f to 928.0f
        7 -> 920.0f to 923.0f
        8 -> 920.0f to 925.0f
        9 -> 868.7f to 869.2f
        10 -> 865.0f to 867.0f
        11 -> 864.0f to 868.0f
        12 -> 920.0f to 925.0f
        13 -> 2400.0f to 2483.5f
        14 -> 433.0f to 434.7f
        15 -> 868.0f to 868.6f
        16 -> 433.0f to 435.0f
        17 -> 919.0f to 924.0f
        18 -> 917.0f to 925.0f
        19 -> 433.0f to 434.7f
        20 -> 868.0f to 869.4f
        21 -> 915.0f to 918.0f
        22 -> 433.05f to 434.79f
        23 -> 433.075f to 434.775f
        24 -> 863.0f to 868.0f
        25 -> 865.0f to 868.0f
        26 -> 902.0f to 907.5f
        27 -> 144.0f to 146.0f
        28 -> 144.0f to 148.0f
        29 -> 865.6f to 867.6f
        32 -> 869.4f to 869.65f
        33 -> 144.0f to 148.0f
        34 -> 430.0f to 440.0f
        35 -> 420.0f to 450.0f
        36 -> 430.0f to 450.0f
        37 -> 220.0f to 225.0f
        else -> null
    }

    /**
     * Delegates directly, so it returns null in exactly the cases where numFreqSlots does.
     */
    fun maxFrequencySlot(region: Int, bandwidthKhz: Int): Int? = numFreqSlots(region, bandwidthKhz)

    private fun parseMeshPacket(nodeId: String, bytes: ByteArray): Event {
        val reader = ProtoReader(bytes)
        var from = 0L
        var rxTimeMs = 0L
        var id = 0L
        var relayNode = 0L
        // Keeps the all-ones address when the packet carries no field 2.
        var to = 0xFFFFFFFFL
        var decodedPayload: ByteArray? = null
        var rxRssiDbm = 0
        var rxSnrDb = 0.0f
        var channel = 0
        var hopStart = 0
        var hopLimit = 0
        var viaMqtt = false
        var xeddsaSigned = false
        while (reader.hasNext()) {
            // Tags not listed are skipped, so unknown or newer fields do not stop the parse.
            when (reader.readTag()) {
                1 -> from = reader.readFixed32().toLong() and 0xFFFFFFFFL
                2 -> to = reader.readFixed32().toLong() and 0xFFFFFFFFL
                3 -> channel = reader.readVarint().toInt()
                4 -> decodedPayload = reader.readBytes()
                6 -> id = reader.readFixed32().toLong() and 0xFFFFFFFFL
                // The wire value is unsigned seconds, and it is scaled to milliseconds here.
                7 -> rxTimeMs = 1000L * (reader.readFixed32().toLong() and 0xFFFFFFFFL)
                // The fixed32 bits are reinterpreted as an IEEE float rather than converted
                // numerically.
                8 -> rxSnrDb = Float.fromBits(reader.readFixed32())
                9 -> hopLimit = reader.readVarint().toInt()
                12 -> rxRssiDbm = reader.readVarint().toInt()
                14 -> viaMqtt = reader.readVarint() != 0L
                15 -> hopStart = reader.readVarint().toInt()
                19 -> relayNode = reader.readVarint() and 0xFFFFFFFFL
                22 -> xeddsaSigned = reader.readVarint() != 0L
                else -> reader.skipCurrent()
            }
        }
        // Lowercase hex padded to 8 digits, so 0x1a2b becomes "00001a2b".
        val fromHex = from.toString(16).padStart(8, '0')
        val provisionalId = Contact.provisionalMeshtasticId(fromHex)
        // The same packet id from the same node always yields the same key.
        val idempotencyKey = "$nodeId:$id"
        // Hops taken so far: start minus remaining; unknown when no hop start was reported.
        val hopsAway = if (hopStart > 0) hopStart - hopLimit else null

        // Without a decoded payload there is nothing to build an event from, so everything parsed
        // above is discarded.
        val decoded = decodedPayload ?: return Event.Unknown
        val now = currentTimeMs()
        // Zero time, RSSI, SNR and relay node are all reported as null, so a real zero reading
        // cannot be told apart from a missing one.
        val rxTime = rxTimeMs.takeIf { it > 0 }
        val rssi = rxRssiDbm.takeIf { it != 0 }
        val snr = if (rxSnrDb == 0.0f) null else rxSnrDb
        val relayNodeHex = if (relayNode != 0L) relayNode.toString(16).padStart(8, '0') else null
        return parseData(
            nodeId, decoded, provisionalId, fromHex, idempotencyKey, now, rxTime, channel, to,
            hopsAway, id, hopStart, hopLimit, rssi, snr, relayNodeHex, viaMqtt, xeddsaSigned,
        )
    }


    /**
     * Works in two passes: first it collects the envelope fields in any wire order, then it
     * dispatches on the port number. Each branch decodes only its own payload. A repeated scalar
     * tag overwrites the earlier value, so the last occurrence wins.
     */
    private fun parseData(
        nodeId: String, decoded: ByteArray, fromContactId: String, fromHex: String,
        packetId: String, timestampMs: Long, nodeTimestampMs: Long?, channelIndex: Int, toNodeNum: Long,
        hops: Int?, meshPacketId: Long,
        hopStart: Int, hopLimit: Int,
        rssi: Int? = null, snr: Float? = null, relayNodeId: String? = null,
        viaMqtt: Boolean = false, xeddsaSigned: Boolean = false,
    ): Event {
        // These zero defaults carry meaning later. `emoji` 0 means "not a reaction", `replyId` 0
        // means "not a reply", and `requestId` 0 means "not an ack". So a field that is absent on
        // the wire behaves the same as one explicitly set to zero.
        var portnum = 0
        var payload: ByteArray? = null
        var wantResponse = false
        var emoji = 0L
        var replyId = 0L
        var bitfield = 0
        var requestId = 0L

        val reader = ProtoReader(decoded)
        while (reader.hasNext()) {
            when (reader.readTag()) {
                1 -> portnum = reader.readVarint().toInt()
                2 -> payload = reader.readBytes()
                3 -> wantResponse = reader.readVarint() != 0L
                // `readFixed32` yields a signed Int, so the value is widened and masked to keep it
                // unsigned. For example, a raw 0xFFFFFFFF read as -1 becomes 4294967295 instead of
                // staying negative.
                6 -> requestId = reader.readFixed32().toLong().and(0xFFFFFFFFL)
                8 -> emoji = reader.readUInt32()
                7 -> replyId = reader.readUInt32()
                // `bitfield` is used only when building `AckReceived`; every other branch ignores
                // it.
                99 -> bitfield = reader.readVarint().toInt()
                else -> reader.skipCurrent()
            }
        }

        return when (portnum) {
            1 -> {
                // Strip the sender hint envelope before using the text
                val raw = payload ?: return Event.Unknown
                val rawText = raw.decodeToString()
                // `decode` returns a pair: the visible text and an optional sender short name,
                // which is forwarded only on the plain-text event.
                val (textPayload, senderShortName) = MeshtasticSenderHint.decode(rawText)

                // A non-zero `emoji` turns the text into a reaction instead of a message. Its id
                // uses the same "$nodeId:$replyId" form as `replyTo` below, so a reaction with
                // `nodeId` "n1" and `replyId` 42 gets the id "n1:42".
                if (emoji != 0L) {
                    val reaction = Reaction(
                        messageId = "$nodeId:$replyId",
                        fromContactId = fromContactId,
                        emoji = textPayload,
                        timestampMs = timestampMs,
                    )
                    // Carries the reception metadata of the packet that delivered it.
                    return Event.ReactionReceived(
                        reaction,
                        snr = snr,
                        rssi = rssi,
                        hops = hops,
                        relayNodeId = relayNodeId,
                    )
                }
                val replyTo = if (replyId != 0L) "$nodeId:$replyId" else null
                // `hopLimit` is filled from `hopStart`, and only when it is positive; a `hopStart`
                // of 0 becomes null rather than 0.
                val message = Message(
                    id = packetId,
                    channelId = null,
                    dmContactId = null,
                    nodeId = nodeId,
                    fromContactId = fromContactId,
                    isOutgoing = false,
                    body = textPayload,
                    replyToId = replyTo,
                    timestampMs = timestampMs,
                    nodeTimestampMs = nodeTimestampMs,
                    hops = hops,
                    hopStart = hopStart.takeIf { it > 0 },
                    snr = snr,
                    rssi = rssi,
                    relayNodeId = relayNodeId,
                    viaMqtt = viaMqtt,
                    xeddsaSigned = xeddsaSigned,
                )
                Event.TextMessageReceived(message, channelIndex, toNodeNum, senderShortNameHint = senderShortName)
            }
            67 -> {
                // Protobuf telemetry (TELEMETRY_APP), handled by its own parser.
                val raw = payload ?: return Event.Unknown
                // A missing rx time is passed to `parseTelemetry` as 0, the same convention the
                // other branches use.
                parseTelemetry(
                    raw, fromHex, fromContactId, channelIndex, snr, rssi, relayNodeId, hops,
                    meshPacketId, nodeTimestampMs ?: 0L,
                )
            }
            256 -> {
                // PRIVATE_APP: only image datagrams are accepted; anything else is Unknown.
                val raw = payload ?: return Event.Unknown
                // `readDatagram` returning null and a datagram that is not an image both end in
                // `Event.Unknown`, so only image datagrams produce a message.
                val datagram = MeshCoreChannelData.readDatagram(raw)
                    ?.takeIf { it.isImage }
                    ?: return Event.Unknown
                val textPart = datagram.text
                val message = Message(
                    id = packetId,
                    channelId = null,
                    dmContactId = null,
                    nodeId = nodeId,
                    fromContactId = fromContactId,
                    isOutgoing = false,
                    body = textPart,
                    timestampMs = timestampMs,
                    nodeTimestampMs = nodeTimestampMs,
                    hops = hops,
                    hopStart = hopStart.takeIf { it > 0 },
                    snr = snr,
                    rssi = rssi,
                    relayNodeId = relayNodeId,
                    viaMqtt = viaMqtt,
                    xeddsaSigned = xeddsaSigned,
                )
                // Summary line followed by a hex dump, 16 bytes per line.
                val packetMeta = buildString {
                    append("PRIVATE_APP (256) · ")
                    append(datagram.summary)
                    append('\n')
                    // The mask with 0xFF keeps negative bytes to two hex digits, so -1 prints
                    // "ff". A 20-byte payload prints as two lines: 16 bytes, then 4.
                    append(raw.toList().chunked(16).joinToString("\n") { line ->
                        line.joinToString(" ") { b -> "%02x".format(b.toInt() and 0xFF) }
                    })
                }
                Event.TextMessageReceived(message, channelIndex, toNodeNum, rawPacket = packetMeta)
            }
            3 -> {
                // Position
                var lat: Int? = null
                // `lat` and `lon` stay signed Ints (no mask), so southern and western coordinates
                // keep their sign.
                var lon: Int? = null
                var rawTs: Long? = null
                var posTs: Long? = null
                val positionBytes = payload
                if (positionBytes != null) {
                    val posReader = ProtoReader(positionBytes)
                    while (posReader.hasNext()) {
                        when (posReader.readTag()) {
                            1 -> lat = posReader.readFixed32()
                            2 -> lon = posReader.readFixed32()
                            // Position.time (4) and .timestamp (7), unsigned 32-bit values.
                            4 -> rawTs = posReader.readFixed32().toLong().and(0xFFFFFFFFL)
                            // Both time fields are masked to unsigned before
                            // `plausiblePositionTime` sees them; a field that is absent stays
                            // null.
                            7 -> posTs = posReader.readFixed32().toLong().and(0xFFFFFFFFL)
                            else -> posReader.skipCurrent()
                        }
                    }
                }
                // Treat implausible coordinates as unknown.
                if (lat != null && lon != null && !PositionPlausibility.isPlausibleE7(lat, lon)) {
                    // Both coordinates are cleared together so the event never holds a half
                    // position. If only one of them arrived, the plausibility check is skipped and
                    // that single value is passed through.
                    lat = null
                    lon = null
                }
                Event.PositionReceived(
                    fromContactId, fromHex, channelIndex,
                    snr, rssi, relayNodeId,
                    lat, lon, hops,
                    toNodeNum, meshPacketId,
                    // 0 when the packet carries no rx time.
                    nodeTimestampMs ?: 0L,
                    plausiblePositionTime(rawTs),
                    plausiblePositionTime(posTs),
                )
            }
            70 -> {
                // RouteDiscovery (traceroute) response
                val route = mutableListOf<Long>()
                val snrTowards = mutableListOf<Int>()
                val routeBack = mutableListOf<Long>()
                val snrBack = mutableListOf<Int>()
                val routeBytes = payload
                // An empty or absent payload still yields a `TracerouteReceived` event, with all
                // four lists empty.
                if (routeBytes != null && routeBytes.isNotEmpty()) {
                    val tracerouteReader = ProtoReader(routeBytes)
                    // Repeated fields arrive either packed (wire type 2) or one value per tag.
                    while (tracerouteReader.hasNext()) {
                        when (tracerouteReader.readTag()) {
                            // Wire type 2 means the field holds a packed block. That block is read
                            // with its own reader until it is exhausted; otherwise the tag carries
                            // a single value.
                            1 -> if (tracerouteReader.wireType == WIRE_LEN) {
                                val r = ProtoReader(tracerouteReader.readBytes())
                                while (r.hasNext()) route.add(r.readFixed32().toLong().and(0xFFFFFFFFL))
                            } else {
                                route.add(tracerouteReader.readFixed32().toLong().and(0xFFFFFFFFL))
                            }
                            2 -> if (tracerouteReader.wireType == WIRE_LEN) {
                                val r = ProtoReader(tracerouteReader.readBytes())
                                // SNR entries are varints read as Int. No scaling is applied here,
                                // so the raw encoded values are passed on.
                                while (r.hasNext()) snrTowards.add(r.readVarint().toInt())
                            } else {
                                snrTowards.add(tracerouteReader.readVarint().toInt())
                            }
                            3 -> if (tracerouteReader.wireType == WIRE_LEN) {
                                val r = ProtoReader(tracerouteReader.readBytes())
                                while (r.hasNext()) routeBack.add(r.readFixed32().toLong().and(0xFFFFFFFFL))
                            } else {
                                routeBack.add(tracerouteReader.readFixed32().toLong().and(0xFFFFFFFFL))
                            }
                            4 -> if (tracerouteReader.wireType == WIRE_LEN) {
                                val r = ProtoReader(tracerouteReader.readBytes())
                                while (r.hasNext()) snrBack.add(r.readVarint().toInt())
                            } else {
                                snrBack.add(tracerouteReader.readVarint().toInt())
                            }
                            else -> tracerouteReader.skipCurrent()
                        }
                    }
                }
                // Node numbers were masked to unsigned, so `%08x` always gives 8 lowercase hex
                // digits. For example, 0x1234 becomes "00001234".
                fun toHexIds(ids: List<Long>) = ids.map { "%08x".format(it) }
                // `requestId` from the envelope becomes `responseMeshPacketId`, linking this reply
                // to the traceroute request it answers.
                Event.TracerouteReceived(
                    fromContactId = fromContactId, fromHex = fromHex, toNodeNum = toNodeNum,
                    timestampMs = timestampMs,
                    routeHexIds = toHexIds(route), snrRawValues = snrTowards,
                    routeBackHexIds = toHexIds(routeBack), snrBackRawValues = snrBack,
                    hopStart = hopStart, hopLimit = hopLimit, rxSnr = snr,
                    channelIndex = channelIndex, requestId = requestId,
                    meshPacketId = meshPacketId, relayNodeId = relayNodeId, viaMqtt = viaMqtt,
                )
            }
            4 -> {
                // NODEINFO_APP: User protobuf
                var userId = ""      // string id   field 1 — "!primary" form
                var longName = ""    // string long_name field 2
                var shortName = ""   // string short_name field 3
                var hwModel = ""     // HardwareModel enum field 5
                var publicKey: ByteArray? = null  // bytes public_key field 8
                // "CLIENT" is used when field 7 is absent; otherwise `meshtasticRoleName` maps the
                // enum number to a name.
                var role = "CLIENT"  // DeviceRole enum field 7

                // Unlike position and traceroute, a missing payload here ends with `Event.Unknown`
                // instead of an empty event.
                val nodeInfoReader = ProtoReader(payload ?: return Event.Unknown)
                while (nodeInfoReader.hasNext()) {
                    when (nodeInfoReader.readTag()) {
                        1 -> userId = nodeInfoReader.readString()
                        2 -> longName = nodeInfoReader.readString()
                        3 -> shortName = nodeInfoReader.readString()
                        // The hardware model is stored as the decimal enum number, for example
                        // "9". It is left unmapped here, and it stays empty, so becomes null
                        // below, when the field is absent.
                        5 -> hwModel = nodeInfoReader.readVarint().toString()
                        7 -> role = meshtasticRoleName(nodeInfoReader.readVarint().toInt())
                        8 -> publicKey = nodeInfoReader.readBytes()
                        else -> nodeInfoReader.skipCurrent()
                    }
                }
                // "!A1B2C3D4" becomes "a1b2c3d4". If the user id is empty, the packet's `fromHex`
                // stands in.
                val primaryUserId = userId.removePrefix("!").lowercase().ifEmpty { fromHex }
                // The contact id comes from the public key only when a key is present and
                // `Contact.isLowEntropyKey` rejects it as low-entropy. Otherwise a provisional id
                // is derived from the primary id, so the same node can change id once it sends a
                // usable key.
                val resolvedId = if (publicKey != null && !Contact.isLowEntropyKey(publicKey)) {
                    Contact.idFromPublicKey(publicKey)
                } else {
                    Contact.provisionalMeshtasticId(primaryUserId)
                }
                val contact = Contact(
                    id = resolvedId,
                    publicKey = publicKey,
                    hexUserId = primaryUserId,
                    shortName = shortName.ifEmpty { null },
                    longName = longName.ifEmpty { null },
                    hardwareModel = hwModel.ifEmpty { null },
                    role = meshtasticContactRole(role),
                    protocol = NodeProtocol.MESHTASTIC,
                    firstSeenMs = currentTimeMs(),
                    lastSeenMs = currentTimeMs(),
                    signsPackets = xeddsaSigned,
                )
                // envelope_time_ms = the packet's rx time, 0 when it carries none.
                Event.NodeInfoReceived(
                    contact, channelIndex, snr, rssi, relayNodeId, hops,
                    toNodeNum = toNodeNum, meshPacketId = meshPacketId,
                    rxTimeMs = nodeTimestampMs ?: 0L,
                )
            }
            6 -> {
                // ADMIN_APP: config/channel responses from the connected device
                payload?.let { parseAdminResponse(it) } ?: Event.Unknown
            }
            36 -> {
                // Status message protobuf: field 1 — string status.
                var status = ""
                // Only field 1 is kept, and the status stays "" if it is missing; the missing
                // payload itself gives `Event.Unknown`.
                val r = ProtoReader(payload ?: return Event.Unknown)
                while (r.hasNext()) {
                    when (r.readTag()) {
                        1 -> status = r.readString()
                        else -> r.skipCurrent()
                    }
                }
                Event.StatusMessageReceived(fromContactId, fromHex, status, rxTimeMs = nodeTimestampMs ?: 0L)
            }
            37 -> {
                // Beacon: message (1), nested offer channel (2), region (3), optional preset (4).
                var message = ""
                var hasOfferChannel = false
                var offerChannelNum = 0
                var offerChannelPsk: ByteArray? = null
                var offerChannelName = ""
                var offerRegion = 0
                var offerPreset: Int? = null
                val beaconReader = ProtoReader(payload ?: return Event.Unknown)
                while (beaconReader.hasNext()) {
                    when (beaconReader.readTag()) {
                        1 -> message = beaconReader.readString()
                        2 -> {
                            // The nested block is parsed with its own reader, so its tags 1 to 3
                            // never clash with the outer beacon tags.
                            val offerChannelReader = ProtoReader(beaconReader.readBytes())
                            while (offerChannelReader.hasNext()) {
                                when (offerChannelReader.readTag()) {
                                    1 -> offerChannelNum = offerChannelReader.readVarint().toInt()
                                    // An empty payload inside the block is stored as null, not as
                                    // a zero-length array.
                                    2 -> offerChannelPsk = offerChannelReader.readBytes().takeIf { it.isNotEmpty() }
                                    3 -> offerChannelName = offerChannelReader.readString()
                                    else -> offerChannelReader.skipCurrent()
                                }
                            }
                            // `hasOfferChannel` is set once field 2 is present, even if the nested
                            // block is empty, so an empty block still counts as present.
                            hasOfferChannel = true
                        }
                        3 -> offerRegion = beaconReader.readVarint().toInt()
                        4 -> offerPreset = beaconReader.readVarint().toInt()
                        else -> beaconReader.skipCurrent()
                    }
                }
                Event.MeshBeaconReceived(
                    fromContactId, fromHex, message,
                    hasOfferChannel, offerChannelNum, offerChannelName,
                    offerChannelPsk, offerRegion, offerPreset,
                    channelIndex, snr, rssi, hops, meshPacketId, nodeTimestampMs ?: 0L,
                )
            }
            5 -> {
                // Routing: a non-zero request_id makes this an ack for that packet
                // (error_reason in field 3); otherwise a bare want_response is a ping.
                if (requestId != 0L) {
                    var errorReason = 0
                    val routingBytes = payload
                    // An empty or missing routing payload leaves `errorReason` at 0 while still
                    // reporting the ack.
                    if (routingBytes != null && routingBytes.isNotEmpty()) {
                        val routingReader = ProtoReader(routingBytes)
                        while (routingReader.hasNext()) {
                            when (routingReader.readTag()) {
                                3 -> errorReason = routingReader.readVarint().toInt()
                                else -> routingReader.skipCurrent()
                            }
                        }
                    }
                    Event.AckReceived(requestId, errorReason, fromHex, relayNodeId, rssi, snr, hops, bitfield)
                } else if (wantResponse) {
                    Event.PingRequestReceived(
                        fromContactId = fromContactId,
                        fromHex = fromHex,
                        toNodeNum = toNodeNum,
                        timestampMs = timestampMs,
                        channelIndex = channelIndex,
                        rxSnr = snr,
                        rxRssi = rssi,
                        hops = hops,
                    )
                } else {
                    // A routing packet with neither a request id nor `wantResponse` set has no
                    // meaning here.
                    Event.Unknown
                }
            }
            else -> Event.Unknown
        }
    }

    /**
     * Returns on the first recognised response field, so any later fields in the same message are
     * never read. Unrecognised top-level fields are skipped until one matches or the data ends.
     */
    private fun parseAdminResponse(payload: ByteArray): Event {
        // AdminMessage field 2: get_channel_response — Channel message, index in field 1.
        // AdminMessage field 6: get_config_response — Config message, oneof field N is section N-1.
        // AdminMessage field 8: get_module_config_response — ModuleConfig message, same layout.
        val reader = ProtoReader(payload)
        while (reader.hasNext()) {
            when (reader.readTag()) {
                2 -> {
                    val channelBytes = reader.readBytes()
                    val cReader = ProtoReader(channelBytes)
                    // Stays 0 when the Channel message omits field 1. The full channel bytes are
                    // returned either way, for the caller to decode.
                    var idx = 0
                    while (cReader.hasNext()) {
                        when (cReader.readTag()) {
                            1 -> idx = cReader.readVarint().toInt()
                            else -> cReader.skipCurrent()
                        }
                    }
                    return Event.AdminChannelResponse(idx, channelBytes)
                }
                6 -> {
                    val configBytes = reader.readBytes()
                    val cReader = ProtoReader(configBytes)
                    while (cReader.hasNext()) {
                        val typeTag = cReader.readTag()
                        val sectionBytes = cReader.readBytes()
                        // Tag 1 maps to section 0, and tag 11 maps to 10. That is out of range, so
                        // the loop moves on to the next tag instead of returning.
                        val typeIdx = typeTag - 1   // oneof field N → 0-based section index
                        if (typeIdx in 0..9) return Event.AdminConfigResponse(typeIdx, sectionBytes)
                    }
                    // Reached when no tag in the Config message falls in sections 0 to 9.
                    return Event.Unknown
                }
                8 -> {
                    val configBytes = reader.readBytes()
                    val cReader = ProtoReader(configBytes)
                    while (cReader.hasNext()) {
                        val typeTag = cReader.readTag()
                        val sectionBytes = cReader.readBytes()
                        val typeIdx = typeTag - 1
                        // The same mapping as the config branch, with a wider range: tags 1 to 16
                        // become module sections 0 to 15.
                        if (typeIdx in 0..15) return Event.AdminModuleConfigResponse(typeIdx, sectionBytes)
                    }
                    return Event.Unknown
                }
                else -> reader.skipCurrent()
            }
        }
        // Reached when none of fields 2, 6 or 8 appears in the payload.
        return Event.Unknown
    }


    // ── LoRa modem preset defaults ────────────────────────────────────────────

    // Default bandwidth (kHz) for each modem preset value.
    fun defaultBandwidthKhz(modemPreset: Int): Int = when (modemPreset) {
        // Presets missing from the table, including negative or new values, take 250, like preset
        // 0. A new preset therefore needs entries in all three default tables, or it silently gets
        // preset-0-like values.
        0    -> 250
        1    -> 125
        2    -> 250
        3    -> 250
        4    -> 250
        5    -> 250
        6    -> 250
        7    -> 125
        8    -> 500
        9    -> 500
        10, 11 -> 125
        12, 13 -> 62
        14, 15 -> 16
        16   -> 500
        else -> 250
    }

    fun defaultCodingRate(modemPreset: Int): Int = when (modemPreset) {
        // Presets 8, 10, 11, 14 and 16 have no case here, so they take 5 through else, the same as
        // an unknown value.
        0, 2, 3, 4, 5, 6 -> 5
        1, 7, 9           -> 8
        12, 13, 15        -> 6
        else              -> 5
    }

    fun defaultSpreadFactor(modemPreset: Int): Int = when (modemPreset) {
        // An unknown preset yields 11, matching preset 0. Presets 6 and 8 share 7 even though
        // their bandwidths differ (250 against 500).
        0    -> 11
        1    -> 12
        2    -> 11
        3    -> 10
        4    -> 9
        5    -> 8
        6, 8 -> 7
        7    -> 11
        9    -> 11
        10   -> 9
        11   -> 10
        12, 14 -> 7
        13, 15 -> 8
        16   -> 9
        else -> 11
    }

    // ── Payload parsers ───────────────────────────────────────────────────────

    private fun parseTelemetry(payload: ByteArray, fromHex: String, fromContactId: String, channelIndex: Int, snr: Float?, rssi: Int?, relayNodeId: String?, hops: Int?, meshPacketId: Long, rxTimeMs: Long): Event {
        val r = ProtoReader(payload)
        var timeMs = 0L
        // Fields are read in wire order. The first recognised sub-message that carries data
        // returns at once, so any later sub-messages in the same payload are never read.
        while (r.hasNext()) when (r.readTag()) {
            // unsigned seconds, kept in milliseconds
            1 -> { val unixSec = r.readFixed32().toLong() and 0xFFFFFFFFL; timeMs = unixSec * 1000 }
            // timeMs holds field 1 only if that field came earlier on the wire; otherwise it is
            // still 0 when passed on. The unsigned mask turns a raw value read as -1 into
            // 4294967295 s, which is 4294967295000 ms.
            2 -> {
                // DeviceMetrics
                val d = ProtoReader(r.readBytes())
                var batteryPercent: Float = -1f
                var battVoltage: Float? = null
                var uptimeSec: Int? = null
                while (d.hasNext()) when (d.readTag()) {
                    1 -> uptimeSec = d.readVarint().toInt()
                    2 -> battVoltage = Float.fromBits(d.readFixed32())
                    3 -> batteryPercent = Float.fromBits(d.readFixed32())
                    else -> d.skipCurrent()
                }
                // a negative percentage means the field was absent
                if (batteryPercent >= 0f || uptimeSec != null)
                    // Voltage alone is not enough: a DeviceMetrics holding only field 2 falls
                    // through here, and parsing goes on with the next outer field.
                    return Event.DeviceMetricsReceived(
                        fromHex, batteryPercent, channelIndex, uptimeSec, battVoltage,
                        snr, rssi, relayNodeId, hops, meshPacketId, rxTimeMs, timeMs
                    )
            }
            3 -> {
                // EnvironmentMetrics
                val m = ProtoReader(r.readBytes())
                var temperatureC: Float? = null
                var relativeHumidity: Float? = null
                var barometricPressure: Float? = null
                var soilMoisture: Int? = null
                while (m.hasNext()) when (m.readTag()) {
                    1 -> temperatureC = Float.fromBits(m.readFixed32())
                    2 -> relativeHumidity = Float.fromBits(m.readFixed32())
                    3 -> barometricPressure = Float.fromBits(m.readFixed32())
                    7 -> soilMoisture = m.readVarint().toInt()
                    else -> m.skipCurrent()
                }
                // Any one of the four readings is enough. A block holding only skipped sub-fields
                // falls through to the next outer field.
                if (temperatureC != null || relativeHumidity != null || barometricPressure != null || soilMoisture != null)
                    return Event.EnvironmentMetricsReceived(
                        fromContactId, fromHex, channelIndex, snr, rssi, relayNodeId,
                        temperatureC, relativeHumidity, barometricPressure, soilMoisture,
                        hops, meshPacketId, rxTimeMs
                    )
            }
            6 -> {
                // LocalStats
                val ls = ProtoReader(r.readBytes())
                var upSec: Int? = null
                while (ls.hasNext()) when (ls.readTag()) {
                    15 -> upSec = ls.readVarint().toInt()
                    else -> ls.skipCurrent()
                }
                // Only field 15 is kept, and the event carries just the sender and the uptime,
                // without signal data.
                if (upSec != null) return Event.LocalStatsReceived(fromHex, upSec)
            }
            else -> r.skipCurrent()
        }
        // Reached when no sub-message produced an event, for example an empty payload or a
        // voltage-only DeviceMetrics. This keeps the signal data but drops every metric and the
        // timestamp.
        return Event.TelemetryReceived(
            fromContactId, fromHex, channelIndex,
            snr, rssi, relayNodeId, hops, rxTimeMs
        )
    }

    // ── Role names ────────────────────────────────────────────────────────────

    private fun meshtasticRoleName(role: Int): String = when (role) {
        // Negative codes and codes above 12 give UNKNOWN.
        0 -> "CLIENT"; 1 -> "CLIENT_MUTE"; 2 -> "ROUTER"; 3 -> "ROUTER_CLIENT"
        4 -> "REPEATER"; 5 -> "TRACKER"; 6 -> "SENSOR"; 7 -> "TAK"
        8 -> "CLIENT_HIDDEN"; 9 -> "LOST_AND_FOUND"; 10 -> "TAK_TRACKER"
        11 -> "ROUTER_LATE"; 12 -> "CLIENT_BASE"; else -> "UNKNOWN"
    }

    /**
     * ROUTER_CLIENT and REPEATER both collapse to ROUTER. TRACKER, SENSOR, LOST_AND_FOUND and any
     * unknown name become ContactRole.UNKNOWN. For example, role 4 gives "REPEATER" and then
     * ContactRole.ROUTER.
     */
    private fun meshtasticContactRole(roleName: String): ContactRole = when (roleName) {
        "CLIENT"         -> ContactRole.CLIENT
        "CLIENT_MUTE"    -> ContactRole.CLIENT_MUTE
        "CLIENT_HIDDEN"  -> ContactRole.CLIENT_HIDDEN
        "CLIENT_BASE"    -> ContactRole.CLIENT_BASE
        "ROUTER"         -> ContactRole.ROUTER
        "ROUTER_CLIENT"  -> ContactRole.ROUTER
        "REPEATER"       -> ContactRole.ROUTER
        "ROUTER_LATE"    -> ContactRole.ROUTER_LATE
        "TAK"            -> ContactRole.TAK
        "TAK_TRACKER"    -> ContactRole.TAK_TRACKER
        else             -> ContactRole.UNKNOWN
    }

    // ── Region override slot ──────────────────────────────────────────────────

    fun regionOverrideSlot(region: Int): Int = when (region) {
        // Only regions 27, 28 and 32 to 37 get a slot. 33 maps to itself, 34, 36 and 37 share 37,
        // and every other region gives 0.
        32   -> 1; 33 -> 33; 28 -> 51; 27 -> 26; 35 -> 137
        34, 36, 37 -> 37; else -> 0
    }

    sealed class Event {
        /** Acknowledgement for the packet with [requestId]. */
        data class AckReceived(
            val requestId: Long,
            val errorCode: Int,
            val fromHex: String,
            val relayNodeHex: String?,
            val rssi: Int?,
            val snr: Float?,
            val hops: Int? = null,
            val txAttempts: Int = 0
        ) : Event()

        /**
         * Array properties compare by reference in a data class's equals and hashCode, so two
         * events with identical bytes are equal only when they share the same array.
         */
        data class AdminChannelResponse(
            val channelIndex: Int,
            val channelBytes: ByteArray
        ) : Event()

        data class AdminConfigResponse(
            val configType: Int,
            val sectionBytes: ByteArray
        ) : Event()

        data class AdminModuleConfigResponse(
            val moduleType: Int,
            val sectionBytes: ByteArray
        ) : Event()

        data class ChannelReceived(
            val slotIndex: Int,
            val name: String,
            val psk: ByteArray?
        ) : Event()
    
        /**
         * As a data class, two events with the same configId are equal.
         */
        data class ConfigCompleteReceived(val configId: Long) : Event()
        data class DeviceMetadataReceived(val firmwareVersion: String) : Event()

        /**
         * Optional radio and battery readings default to null when omitted, while meshPacketId,
         * rxTimeMs and timeMs default to 0.
         */
        data class DeviceMetricsReceived(
            val fromHex: String,
            val channelUtilization: Float,
            val channelIndex: Int,
            val batteryLevel: Int? = null,
            val voltage: Float? = null,
            val snr: Float? = null,
            val rssi: Int? = null,
            val relayNodeId: String? = null,
            val hops: Int? = null,
            val meshPacketId: Long = 0,
            val rxTimeMs: Long = 0,
            val timeMs: Long = 0
        ) : Event()

        /**
         * Unlike device metrics, this event also carries fromContactId and has no timeMs field.
         */
        data class EnvironmentMetricsReceived(
            val fromContactId: String,
            val fromHex: String,
            val channelIndex: Int,
            val snr: Float? = null,
            val rssi: Int? = null,
            val relayNodeId: String? = null,
            val temperature: Float? = null,
            val relativeHumidity: Float? = null,
            val barometricPressure: Float? = null,
            val iaq: Int? = null,
            val hops: Int? = null,
            val meshPacketId: Long = 0,
            val rxTimeMs: Long = 0
        ) : Event()
    
        /** LoRa modem configuration of the radio. */
        data class LoRaConfigReceived(
            val usePreset: Boolean,
            val modemPreset: Int,
            val bandwidth: Int,
            val spreadFactor: Int,
            val codingRate: Int,
            val frequencySlot: Int,
            val frequency: Float,
            val region: Int,
            val txEnabled: Boolean,
            val txPower: Int,
            val hopLimit: Int,
        ) : Event()

        /** Noise-floor telemetry reported by a node. */
        data class LocalStatsReceived(
            val fromHex: String,
            val noiseFloorDbm: Int,
        ) : Event()

        /** Mesh beacon from another node, optionally offering a channel. */
        data class MeshBeaconReceived(
            val fromContactId: String,
            val fromHex: String,
            val message: String,
            val hasOfferChannel: Boolean,
            val offerChannelNum: Int,
            val offerChannelName: String,
            val offerChannelPsk: ByteArray?,
            val offerRegion: Int,
            val offerPreset: Int?,
            val channelIndex: Int,              // channel index this arrived on
            val snr: Float?,
            val rssi: Int?,
            val hops: Int?,
            val meshPacketId: Long = 0L,
            val rxTimeMs: Long = 0L,
        ) : Event()
    
        // node info came from the device itself (myInfo)
        data class MyNodeInfoReceived(
            val nodeNum: Long,
            val shortName: String,
            val longName: String,
            val role: String,
            val isUnmessageable: Boolean,
            val hexId: String,
        ) : Event()
        /**
         * Node numbers are Longs so unsigned 32-bit values such as 0xFFFFFFFF stay positive;
         * equality compares userProto by array reference, not contents.
         */
        data class NodeInfoReceived(
            val contact: Contact,
            val channelIndex: Int = 0,
            val snr: Float? = null,
            val rssi: Int? = null,
            val relayNodeId: String? = null,
            val hops: Int? = null,
            val isCached: Boolean = false,
            val toNodeNum: Long = 0xFFFFFFFFL, // broadcast by default
            val meshPacketId: Long = 0L,
            val rxTimeMs: Long = 0L,
            // raw encoded user payload, if available
            val userProto: ByteArray? = null,
        ) : Event()

        /**
         * Unlike hops, rxSnr and rxRssi have no defaults, so callers must pass null explicitly
         * when unknown.
         */
        data class PingRequestReceived(
            val fromContactId: String,
            val fromHex: String,
            val toNodeNum: Long,
            val timestampMs: Long,
            val channelIndex: Int,
            val rxSnr: Float?,
            val rxRssi: Int?,
            // hop count, if known
            val hops: Int? = null,
        ) : Event()
    

        /** A received position, with its radio metrics and packet metadata. */
        data class PositionReceived(
            val fromContactId: String,
            val fromHex: String,
            val channelIndex: Int,
            val snr: Float?,
            val rssi: Int?,
            val relayNodeId: String?,
            val latitudeE7: Int? = null,
            val longitudeE7: Int? = null,
            val hops: Int? = null,
            val toNodeNum: Long = 0xFFFFFFFFL,
            val meshPacketId: Long = 0L,
            val rxTimeMs: Long = 0L,
            val sentTimeSeconds: Long? = null,
            val fixTimeSeconds: Long? = null,
        ) : Event()

        /** Queue status reported for a sent packet. */
        data class QueueStatus(
            val res: Int,
            val free: Int,
            val maxlen: Int,
            val meshPacketId: Long,
        ) : Event()

        /** A received [Reaction], with optional radio metrics. */
        data class ReactionReceived(
            val reaction: Reaction,
            val snr: Float? = null,
            val rssi: Int? = null,
            val hops: Int? = null,
            val relayNodeId: String? = null,
        ) : Event()

        /** A received status message from a contact. */
        data class StatusMessageReceived(
            val contactId: String,
            val fromHex: String,
            val status: String,
            val rxTimeMs: Long = 0L,
        ) : Event()
    
        data class TextMessageReceived(
            val message: Message,
            val channelIndex: Int,
            val toNodeNum: Long,
            val senderShortNameHint: String? = null,
            // Raw packet, or null if not carried with the message.
            val rawPacket: String? = null,
        ) : Event()

        /**
         * Leaving out the hop count yields null.
         */
        data class TelemetryReceived(
            val fromContactId: String,
            val fromHex: String,
            val channelIndex: Int,
            val snr: Float?,
            val rssi: Int?,
            val relayNodeId: String?,
            val hops: Int? = null,
            /** Packet receive time in epoch ms. 0 if not available. */
            val rxTimeMs: Long = 0L,
        ) : Event()

        /**
         * Callers may omit the mesh packet id, relay node and MQTT flag, which then default to 0,
         * null and false.
         */
        data class TracerouteReceived(
            val fromContactId: String,
            val fromHex: String,
            val toNodeNum: Long,
            val timestampMs: Long,
            val routeHexIds: List<String>,
            val snrRawValues: List<Int>,
            val routeBackHexIds: List<String>,
            val snrBackRawValues: List<Int>,
            val hopStart: Int,
            val hopLimit: Int,
            val rxSnr: Float?,
            val channelIndex: Int,
            val requestId: Long,
            val meshPacketId: Long = 0L,
            val relayNodeId: String? = null,
            val viaMqtt: Boolean = false,
        ) : Event()
    

        object Unknown : Event()
        }

    /**
     * portnum is nullable, so a header can be built without a port number.
     */
    data class HeardPacketHeader(
        val from: Long,
        val packetId: Long,
        val portnum: Int?,
    )

    data class RegionProfile(
        val spacingMhz: Float,
        val paddingMhz: Float,
    )

}

// Keeps a position time in seconds only if it lies between a fixed floor and one day past now.
fun plausiblePositionTime(seconds: Long?): Long? {
    if (seconds == null || seconds < 1_577_836_800L) return null
    if (seconds > currentTimeMs() / 1000 + 86_400) return null
    return seconds
}

const val RMN_TX_ATTEMPTS_TAG: Int = 99
