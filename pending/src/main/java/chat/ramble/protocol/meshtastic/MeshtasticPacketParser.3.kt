/*
 * Converts Meshtastic radio settings between numeric codes, names and units, maps frequencies to
 * channel slots, and decodes a raw mesh packet into an Event. Slot math joins three sources: the
 * region's band edges from regionRangeMhz, the padding from regionProfile, and the exact bandwidth
 * from FRACTIONAL_BANDWIDTH_CODES. Bandwidth helpers share that map so a kHz code and its Hz value
 * convert both ways. parseMeshPacket reads protobuf fields with ProtoReader, treats zero as absent
 * and masks 32-bit ids to unsigned, then hands everything to parseData.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.Contact
import chat.ramble.util.currentTimeMs

/**
 * Parses Meshtastic protobuf packets into domain events.
 */
object MeshtasticPacketParser {

    private val presetNames: Set<String>
    val MODEM_PRESET_IDS: List<Int>
    val ALLOWED_BANDWIDTHS_HZ: List<Int>
    /**
     * Maps a kHz bandwidth code to its exact Hz value for bandwidths that are not a whole number
     * of kHz; codes missing from the map are taken as plain kHz by all three bandwidth helpers.
     */
    private val FRACTIONAL_BANDWIDTH_CODES: Map<Int, Int>
    val ALLOWED_CODING_RATES: List<Int>
    val REGION_IDS: List<Int>
    private val PROFILE_STD: RegionProfile
    private val PROFILE_LITE: RegionProfile
    private val PROFILE_NARROW: RegionProfile
    private val PROFILE_HAM_20KHZ: RegionProfile
    private val PROFILE_HAM_100KHZ: RegionProfile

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
     * The Float is widened to Double before scaling, and rint rounds to the nearest integer with
     * ties going to even. This absorbs the binary error in values such as 869.525f. Zero or
     * negative input returns 0.
     */
    fun mhzToHz(mhz: Float): Long = if (mhz <= 0.0f) 0L else Math.rint(mhz * 1E06).toLong()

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
        var flag22 = false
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
                22 -> flag22 = reader.readVarint() != 0L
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
            hopsAway, id, hopStart, hopLimit, rssi, snr, relayNodeHex, viaMqtt, flag22,
        )
    }
}
