/*
 * Decodes binary frames from a MeshCore companion radio into typed Event values. parse reads the
 * first byte as an unsigned response or push code and passes the whole frame to one reader per
 * code. Each reader checks a minimum length, pulls little-endian fields at fixed offsets through
 * the shared byte helpers at the end, and yields Event.Unknown when the frame is too short or does
 * not match. Contact-list entries and new-advert pushes share one record reader that also builds a
 * domain Contact and unpacks the outbound path. The object keeps no mutable state, so frames may
 * be parsed in any order.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.util.PositionPlausibility
import chat.ramble.util.currentTimeMs

/**
 * Pure Kotlin parser for MeshCore companion-protocol binary frames.
 *
 * All multi-byte integers are little-endian.
 */
object MeshCorePacketParser {
    // Response and push codes.
    const val RESP_CODE_OK = 0
    const val RESP_CODE_ERR = 1
    const val RESP_CODE_CONTACTS_START = 2
    const val RESP_CODE_CONTACT = 3
    const val RESP_CODE_END_OF_CONTACTS = 4
    const val RESP_CODE_SELF_INFO = 5
    const val RESP_CODE_SENT = 6
    const val RESP_CODE_CONTACT_MSG_RECV = 7
    const val RESP_CODE_CHANNEL_MSG_RECV = 8
    const val RESP_CODE_CHANNEL_DATA_RECV = 27
    const val RESP_CODE_CURR_TIME = 9
    const val RESP_CODE_NO_MORE_MESSAGES = 10
    const val RESP_CODE_BATT_AND_STORAGE = 12
    const val RESP_CODE_DEVICE_INFO = 13
    const val RESP_CODE_CHANNEL_INFO = 18
    const val RESP_CODE_CONTACT_MSG_RECV_V3 = 16
    const val RESP_CODE_CHANNEL_MSG_RECV_V3 = 17
    /**
     * Push codes start at 128, above the signed byte range, which is why parse masks the first
     * byte with 0xFF before matching; read signed, 128 would arrive as -128 and match nothing.
     */
    const val PUSH_CODE_ADVERT: Int = 128
    const val PUSH_CODE_PATH_UPDATED = 129
    const val PUSH_CODE_SEND_CONFIRMED: Int = 130
    const val PUSH_CODE_MSG_WAITING = 131
    const val PUSH_CODE_LOG_RX_DATA: Int = 136
    const val PUSH_CODE_NEW_ADVERT: Int = 138
    const val RESP_CODE_PRIVATE_KEY = 14
    const val RESP_CODE_DISABLED = 15
    const val PUSH_CODE_CONTACT_DELETED = 143
    const val PUSH_CODE_CONTACTS_FULL = 144
    const val RESP_CODE_DEFAULT_FLOOD_SCOPE: Int = 28
    const val PUSH_CODE_TRACE_DATA: Int = 137
    const val PUSH_CODE_CONTROL_DATA = 142
    const val PUSH_CODE_BINARY_RESPONSE: Int = 140
    const val PUSH_CODE_PATH_DISCOVERY_RESPONSE: Int = 141
    const val RESP_CODE_STATS = 24

    const val RESP_CODE_AUTO_ADD_CONFIG = 25

    // AdvType values.
    private const val ADV_TYPE_CHAT = 1
    /**
     * Advert types 1 and 2 are the only ones meshCoreRole maps to a named role; any other value
     * becomes ContactRole.UNKNOWN.
     */
    private const val ADV_TYPE_REPEATER = 2

    private const val PUB_KEY_SIZE = 32
    private const val CONTACT_NAME_SIZE = 32
    /**
     * A contact record reserves 64 path bytes. parseContactRecord caps the decoded hop count so
     * hop index times hash size never runs past this field, and parsePathDiscoveryResponse rejects
     * longer paths.
     */
    private const val MAX_PATH_SIZE = 64
    /**
     * Fixed size of a contact record frame including its code byte: 1+32+1+1+1+64+32+4×4.
     * parseContactRecord returns null below this length, which lets it read every fixed offset
     * through byte 143 without further bounds checks.
     */
    private const val CONTACT_RECORD_LEN =
        1 + PUB_KEY_SIZE + 1 + 1 + 1 + MAX_PATH_SIZE + CONTACT_NAME_SIZE + 4 + 4 + 4 + 4 // = 148

    /** A parsed MeshCore event. */
    sealed class Event {
        /** Acknowledgement of a successfully handled command. [optionalValue] is the uint32 at offset 1 when present. */
        data class Ok(val optionalValue: Int? = null) : Event()

        /** Acknowledgement carrying an error code ([errorCode]) from [RESP_CODE_ERR]. */
        data class Err(val errorCode: Int) : Event()

        /** Announces how many contact records follow. */
        data class ContactsStart(
            val totalCount: Int,
        ) : Event()

        /** One entry in a contacts-list sync response. */
        data class ContactEntry(
            val contact: Contact,
            val outboundPath: kotlin.collections.List<kotlin.String> = emptyList(),
            val outboundPathHashMode: Int = 0,
        ) : Event()

        /** Terminates a contacts-list sync; carries the most recent `lastmod` value. */
        data class EndOfContacts(
            val mostRecentLastmod: Int,
        ) : Event()

        /**
         * Device identity and radio config.
         *
         * @property advertLocPolicy raw byte at frame offset 45.
         */
        data class SelfInfo(
            val hexId: String,
            val publicKey: ByteArray,
            val deviceName: String,
            val advType: Int,
            val txPowerDbm: Int,
            val maxTxPowerDbm: Int,
            val frequencyKhz: Int,
            val bandwidthHz: Int,
            val spreadFactor: Int,
            val codingRate: Int,
            val position: GeoPosition?,
            val advertLocPolicy: Int,
        ) : Event()

        /**
         * Confirmation that a DM was dispatched. Carries the [expectedAck] (matched against
         * [SendConfirmed]) and the [estTimeoutMs] the firmware picked for the send.
         */
        data class Sent(
            val routeFlag: Int,
            val expectedAck: Int,
            val estTimeoutMs: Int,
        ) : Event()

        /**
         * A direct message from a contact.
         *
         * @property pathLenByte raw path-length byte from the frame.
         */
        data class ContactMessage(
            val fromHexId: String,
            val pathLenByte: Int,
            val txtType: Int,
            val unixSeconds: Int,
            val body: String,
            val snr: Float?,
        ) : Event()

        /** A group-channel message. */
        data class ChannelMessage(
            val channelIndex: Int,
            val pathLenByte: Int,
            val unixSeconds: Int,
            // Text before the first ':' of the wire text, or null.
            val senderNodeName: String?,
            val body: String,
            // Raw "name: body" wire text.
            val rawText: String,
            val snr: Float?,
        ) : Event()

        /**
         * A channel data frame that has no text form; recognised so it is not reported as
         * an unknown opcode.
         */
        object ChannelDataIgnored : Event()

        /** New advert push, carrying a full contact record. */
        data class NewAdvert(
            val contact: Contact,
            val outboundPath: kotlin.collections.List<kotlin.String> = emptyList(),
            val outboundPathHashMode: Int = 0,
        ) : Event()

        /** A contact's routing path was updated. */
        data class PathUpdated(
            val hexId: String,
        ) : Event()

        /** MsgWaiting push: at least one unread message is queued on the device. */
        object MsgWaiting : Event()

        /** Battery level in millivolts and storage use in KB. */
        data class BattAndStorage(
            val batteryMv: Int,
            val usedKb: Int,
            val totalKb: Int,
        ) : Event()

        /**
         * Device info. [pathHashMode] is read from byte offset 81 when present; null for short
         * frames or values outside 0..2.
         */
        data class DeviceInfo(
            val firmwareVerCode: Int,
            val maxContacts: Int,
            val maxChannels: Int,
            val blePin: Int,
            val firmwareBuild: String,
            val model: String,
            val version: String,
            val pathHashMode: Int? = null,
        ) : Event()

        /** Device has no more queued messages to return. */
        object NoMoreMessages : Event()

        /** Device clock in Unix seconds. */
        data class CurrentTime(
            val unixSeconds: Int,
        ) : Event()

        /**
         * Radio statistics (stats subtype 1).
         *
         * @property noiseFloorDbm int16 from offset 2
         * @property txAirSecs uint32 from offset 6
         * @property rxAirSecs uint32 from offset 10
         */
        data class RadioStats(
            val noiseFloorDbm: Int,
            val txAirSecs: Long,
            val rxAirSecs: Long,
        ) : Event()

        /**
         * Default flood scope: a null-padded 31-byte name at offset 1 and a 16-byte key at
         * offset 32; both null when the name is empty.
         */
        data class DefaultFloodScope(
            val name: String?,
            val key: ByteArray?, // 16-byte key; null when no scope is set
        ) : Event()

        /**
         * A group channel slot. [psk] is the 16-byte pre-shared key, or null when it is all zero.
         */
        data class ChannelInfo(
            val slotIndex: Int,
            val name: String,
            val psk: ByteArray?,
        ) : Event()

        /** Advert push naming a contact by its 6-byte public-key prefix. */
        data class ContactAdvert(
            val hexId: String,
        ) : Event()

        /** Contact removed on the device, named by its 6-byte public-key prefix. */
        data class ContactDeleted(
            val hexId: String,
        ) : Event()

        /**
         * A LoRa frame overheard on the mesh.
         *
         * @property payloadType LoRa payload type
         * @property path relay path bytes
         * @property packetHash hash of the payload type and payload
         * @property snr signed byte at offset 1 divided by 4
         * @property rssi signed byte at offset 2
         * @property isDirectRoute true for route types 2 and 3
         */
        data class HeardPacket(
            val payloadType: Int,
            val path: ByteArray,
            val hashSize: Int,
            val payload: ByteArray,
            val packetHash: ByteArray,
            val snr: Float,
            val rssi: Int,
            val transportCode: Int?,
            val isDirectRoute: Boolean = false,
        ) : Event()

        /** PathDiscoveryResponse, interactive path trace through the mesh. */
        data class PathDiscoveryResponse(
            val hexPrefix: String,
            // nodes from source to destination
            val outPath: List<String>,
            // nodes from destination back to source
            val inPath: List<String>,
        ) : Event()

        /** Result of a path trace. */
        data class TraceData(
            val tag: Int,
            val authCode: Int,
            val flags: Int,
            val pathHashes: List<String>,
            val pathSnrs: List<Float>,
            val finalSnr: Float,
        ) : Event()

        /** PUSH_CODE_SEND_CONFIRMED */
        data class SendConfirmed(
            val expectedAck: Int,
            val roundTripMs: Int,
        ) : Event()

        /** Binary response push: a 4-byte tag at offset 2 followed by the payload. */
        data class BinaryResponse(
            val tag: Int,
            val payload: ByteArray,
        ) : Event() {
            /**
             * Overridden because a data class compares ByteArray properties by reference;
             * comparing payload contents makes two responses decoded from identical frames equal.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is BinaryResponse) return false
                return tag == other.tag && payload.contentEquals(other.payload)
            }

            /**
             * Mixing the tag with the payload's content hash keeps hashCode consistent with the
             * content-based equals above.
             */
            override fun hashCode(): Int = tag * 31 + payload.contentHashCode()
        }

        /**
         * Built only from control-data frames whose node-type byte has 0x9 in its upper nibble;
         * nodeType keeps just the lower nibble, and pubKeyHex holds 8 to 32 key bytes as
         * lower-case hex, depending on frame length.
         */
        data class DiscoverResponse(
            val nodeType: Int,
            val pubKeyHex: String,
            val tag: Int,
            val remoteSnr: Float,
            val localSnr: Float,
            val localRssi: Int,
        ) : Event()

        /**
         * Returned for RESP_CODE_DISABLED without reading anything past the code byte.
         */
        object Disabled : Event()

        /**
         * Returned for PUSH_CODE_CONTACTS_FULL; no fields of the push are read.
         */
        object ContactsFull : Event()

        /** Raw private-key material from the device. This is sensitive. */
        data class PrivateKey(
            val privateKey: ByteArray,
        ) : Event()

        /**
         * maxHops is 0 when the reply is only two bytes long and carries just the bitmask.
         */
        data class AutoAddConfig(
            val bitmask: Int,
            val maxHops: Int,
        ) : Event()

        /**
         * Catch-all for empty frames, unrecognised codes and frames that fail a reader's length or
         * shape checks; callers cannot tell these cases apart.
         */
        object Unknown : Event()
    }

    /**
     * Lower-case lookup table indexed by a 4-bit nibble, shared by both hex helpers.
     */
    private val HEX_DIGITS = "0123456789abcdef".toCharArray()

    /**
     * Parse [bytes] in [nodeId] and return the matching [Event], or [Event.Unknown] if
     * the frame is unrecognised or too short.
     */
    fun parse(
        nodeId: String,
        bytes: ByteArray,
    ): Event {
        // Guards the bytes[0] read below; an empty frame has no code to dispatch on.
        if (bytes.isEmpty()) return Event.Unknown
        // Masking makes the code 0..255 so push codes of 128 and above match their constants.
        return when (bytes[0].toInt() and 0xFF) {
            RESP_CODE_OK -> parseOk(bytes)
            RESP_CODE_ERR -> parseErr(bytes)
            RESP_CODE_CONTACTS_START -> parseContactsStart(bytes)
            // A contact frame shorter than CONTACT_RECORD_LEN makes the record reader return null,
            // which becomes Event.Unknown here.
            RESP_CODE_CONTACT -> parseContactRecord(nodeId, bytes)?.let { record ->
                Event.ContactEntry(record.contact, outboundPath = record.outboundPath, outboundPathHashMode = record.outboundPathHashMode)
            } ?: Event.Unknown
            RESP_CODE_END_OF_CONTACTS -> parseEndOfContacts(bytes)
            RESP_CODE_SELF_INFO -> parseSelfInfo(bytes)
            RESP_CODE_SENT -> parseSent(bytes)
            RESP_CODE_CONTACT_MSG_RECV -> parseContactMessage(bytes, v3 = false)
            RESP_CODE_CHANNEL_MSG_RECV -> parseChannelMessage(bytes, v3 = false)
            RESP_CODE_CHANNEL_DATA_RECV -> parseChannelData(bytes)
            RESP_CODE_CURR_TIME -> parseCurrentTime(bytes)
            RESP_CODE_NO_MORE_MESSAGES -> Event.NoMoreMessages
            RESP_CODE_CONTACT_MSG_RECV_V3 -> parseContactMessage(bytes, v3 = true)
            RESP_CODE_CHANNEL_MSG_RECV_V3 -> parseChannelMessage(bytes, v3 = true)
            RESP_CODE_BATT_AND_STORAGE -> parseBattAndStorage(bytes)
            RESP_CODE_DEVICE_INFO -> parseDeviceInfo(bytes)
            // Private key: everything after the code byte.
            RESP_CODE_PRIVATE_KEY -> Event.PrivateKey(bytes.copyOfRange(1, bytes.size))
            RESP_CODE_DISABLED -> Event.Disabled
            PUSH_CODE_ADVERT -> parseContactAdvert(bytes)
            // New-advert pushes use the same 148-byte record layout as contact-list entries, so
            // they go through the same reader and differ only in the event wrapped around the
            // result.
            PUSH_CODE_NEW_ADVERT -> parseContactRecord(nodeId, bytes)?.let { record ->
                Event.NewAdvert(record.contact, outboundPath = record.outboundPath, outboundPathHashMode = record.outboundPathHashMode)
            } ?: Event.Unknown
            // Overheard radio traffic: the LoRa frame after the three-byte header is decoded and
            // tagged with a packet hash.
            PUSH_CODE_LOG_RX_DATA -> parseLogRxData(bytes)
            PUSH_CODE_SEND_CONFIRMED -> parseSendConfirmed(bytes)
            PUSH_CODE_PATH_UPDATED -> parsePathUpdated(bytes)
            PUSH_CODE_CONTROL_DATA -> parseControlData(bytes)
            PUSH_CODE_PATH_DISCOVERY_RESPONSE -> parsePathDiscoveryResponse(bytes)
            PUSH_CODE_TRACE_DATA -> parseTraceData(bytes)
            RESP_CODE_CHANNEL_INFO -> parseChannelInfo(bytes)
            RESP_CODE_DEFAULT_FLOOD_SCOPE -> parseDefaultFloodScope(bytes)
            RESP_CODE_AUTO_ADD_CONFIG -> parseAutoAddConfig(bytes)
            PUSH_CODE_MSG_WAITING -> Event.MsgWaiting
            PUSH_CODE_CONTACT_DELETED -> parseContactDeleted(bytes)
            PUSH_CODE_CONTACTS_FULL -> Event.ContactsFull
            // Only stats subtype 1 is decoded; other subtypes, or a subtype-1 frame shorter than
            // 14 bytes, fall through to Unknown.
            RESP_CODE_STATS ->
                if (bytes.size >= 14 && bytes[1].toInt() == 1) {
                    // The noise floor goes through toShort to sign-extend the 16-bit value: bytes
                    // 0x88 0xFF give 0xFF88, which becomes -120. Air-time counters are widened to
                    // Long and masked so counts above 2,147,483,647 stay positive.
                    Event.RadioStats(
                        noiseFloorDbm = readUInt16Le(bytes, 2).toShort().toInt(),
                        txAirSecs = readUInt32Le(bytes, 6).toLong() and 0xFFFF_FFFFL,
                        rxAirSecs = readUInt32Le(bytes, 10).toLong() and 0xFFFF_FFFFL,
                    )
                } else {
                    Event.Unknown
                }
            PUSH_CODE_BINARY_RESPONSE -> parseBinaryResponse(bytes)
            else -> Event.Unknown
        }
    }

    // Individual parsers
    private fun parseOk(bytes: ByteArray): Event {
        // The value is optional: a bare one-byte OK gives Ok(null), and any frame of five bytes or
        // more yields the uint32 at offset 1, which reads as a negative Int at or above 2^31.
        val value = if (bytes.size >= 5) readUInt32Le(bytes, 1) else null
        return Event.Ok(value)
    }

    private fun parseErr(bytes: ByteArray): Event {
        // A one-byte ERR frame still produces an Err event, reported with error code 0.
        val code = if (bytes.size >= 2) bytes[1].toInt() and 0xFF else 0
        return Event.Err(code)
    }

    private fun parseContactsStart(bytes: ByteArray): Event {
        // Needs the code byte plus a four-byte count; a shorter frame yields Unknown rather than a
        // zero count.
        if (bytes.size < 5) return Event.Unknown
        return Event.ContactsStart(totalCount = readUInt32Le(bytes, 1))
    }

    /**
     * Bundles a decoded Contact with its outbound path so both record-carrying events can copy all
     * three fields from one parse. outboundPath holds one lower-case hex string per hop.
     */
    data class ParsedContactRecord(
        val contact: Contact,
        val outboundPath: kotlin.collections.List<kotlin.String>,
        val outboundPathHashMode: Int,
    )

    // code(1) pubKey(32) type(1) flags(1) outPathLen(1) outPath(64) name(32)
    // lastAdvert(4) advLat(4) advLon(4) ... = CONTACT_RECORD_LEN.
    // outPathLen: upper 2 bits are the path hash mode, lower 6 bits the hop count; 0xFF means flood.
    private fun parseContactRecord(
        nodeId: String,
        bytes: ByteArray,
    ): ParsedContactRecord? {
        /**
         * Everything below reads fixed offsets up to byte 143, so this single length check is what
         * keeps those reads in bounds.
         */
        if (bytes.size < CONTACT_RECORD_LEN) return null
        val pubKey = bytes.copyOfRange(1, 1 + PUB_KEY_SIZE)
        val type = bytes[33].toInt() and 0xFF
        /**
         * Left signed since only bit 0, the favourite flag, is tested.
         */
        val flags = bytes[34].toInt()
        val pathLenByte = bytes[35].toInt() and 0xFF
        val outPath = bytes.copyOfRange(36, 36 + MAX_PATH_SIZE)
        /**
         * The top two bits of the path-length byte select the per-hop hash size (mode + 1 bytes);
         * the low six bits count hops. Example: 0x43 gives mode 1, so 2-byte hashes, and 3 hops.
         */
        val pathHashMode = (pathLenByte ushr 6) and 3
        val pathByteLenRaw = pathLenByte and 0x3F
        val outboundPath =
            if (pathLenByte == 0xFF || pathByteLenRaw == 0) {
                emptyList()
            } else {
                val pathHashSize = pathHashMode + 1
                // Mode 3 would mean 4-byte hashes, which this reader does not decode, so the path
                // comes back empty while the raw mode is still reported.
                if (pathHashSize > 3) {
                    emptyList()
                } else {
                    // Caps hops so hop × size stays inside the 64-byte field: 1-byte hashes allow
                    // up to 63 (the 6-bit maximum), 2-byte up to 32, 3-byte up to 21. For 0x43 the
                    // three hops read bytes 0–1, 2–3 and 4–5 of outPath.
                    val hopCount = minOf(pathByteLenRaw, MAX_PATH_SIZE / pathHashSize)
                    (0 until hopCount).map { hexSubstring(outPath, it * pathHashSize, pathHashSize) }
                }
            }
        /**
         * The 32-byte name field starts at offset 100, right after the 64 path bytes;
         * nullPaddedString cuts it at the first NUL and trims it.
         */
        val name = nullPaddedString(bytes, 100, CONTACT_NAME_SIZE)
        /**
         * Last-advert time in Unix seconds at offset 132, followed by latitude and longitude as
         * signed micro-degrees at 136 and 140.
         */
        val lastSeen = readUInt32Le(bytes, 132)
        val advLat = readInt32Le(bytes, 136)
        val advLon = readInt32Le(bytes, 140)
        /**
         * The first six public-key bytes as 12 hex characters form the short id, the same prefix
         * used by the advert, path and deletion pushes.
         */
        val prefix = hexSubstring(pubKey, 0, 6)
        val position =
            if (PositionPlausibility.isPlausibleE6(advLat, advLon)) {
                GeoPosition(latitude = advLat / 1_000_000.0, longitude = advLon / 1_000_000.0)
            } else {
                null
            }
        /**
         * Widened as unsigned before scaling, so a timestamp with the top bit set becomes a large
         * positive millisecond value instead of a negative one; 1_700_000_000 seconds becomes
         * 1_700_000_000_000 ms.
         */
        val lastSeenMs = lastSeen.toUnsignedLong() * 1_000L
        /**
         * positionUpdatedMs is stamped with the current clock only when the record carries a
         * plausible position; the advert time fills lastSeenMs, and an empty name becomes a null
         * longName.
         */
        val contact =
            Contact(
                id = Contact.idFromPublicKey(pubKey),
                publicKey = pubKey,
                hexUserId = prefix,
                shortName = meshCoreShortName(name),
                longName = name.ifEmpty { null },
                role = meshCoreRole(type),
                protocol = NodeProtocol.MESHCORE,
                position = position,
                positionUpdatedMs = if (position != null) currentTimeMs() else null,
                lastSeenMs = lastSeenMs,
                isFavorite = (flags and 1) != 0,
            )
        return ParsedContactRecord(contact, outboundPath, pathHashMode)
    }

    private fun parseEndOfContacts(bytes: ByteArray): Event {
        // Same shape as ContactsStart: a code byte and a uint32 at offset 1, with shorter frames
        // returned as Unknown.
        if (bytes.size < 5) return Event.Unknown
        return Event.EndOfContacts(mostRecentLastmod = readUInt32Le(bytes, 1))
    }

    // Layout: code(1) advType(1) txPwr(1) maxTxPwr(1) pubKey(32) advLat(4) advLon(4)
    //         unused(1) advLocPolicy(1) unused(2) freqKhz(4) bwHz(4) sf(1) cr(1) name(rest)
    private fun parseSelfInfo(bytes: ByteArray): Event {
        // 58 bytes cover every fixed field through the coding rate at offset 57; the device name
        // after it may be absent.
        if (bytes.size < 58) return Event.Unknown
        val advType = bytes[1].toInt() and 0xFF
        // Read signed so a negative transmit power such as 0xF6 becomes -10 dBm, while the maximum
        // power at offset 3 is masked and read as 0..255.
        val txPwr = bytes[2].toInt()
        val maxTxPwr = bytes[3].toInt() and 0xFF
        val pubKey = bytes.copyOfRange(4, 4 + PUB_KEY_SIZE)
        val advLat = readInt32Le(bytes, 36)
        val advLon = readInt32Le(bytes, 40)
        val advLocPolicy = bytes[45].toInt() and 0xFF
        val freqKhz = readUInt32Le(bytes, 48).toInt()
        val bwHz = readUInt32Le(bytes, 52).toInt()
        val sf = bytes[56].toInt() and 0xFF
        val cr = bytes[57].toInt() and 0xFF
        // Everything after offset 57 is the name, decoded as UTF-8 without NUL stripping or
        // trimming; a frame of exactly 58 bytes gives an empty name.
        val name = if (bytes.size > 58) bytes.copyOfRange(58, bytes.size).decodeToString() else ""
        // Uses the first six key bytes, matching the short id built for contacts.
        val hexId = hexSubstring(pubKey, 0, 6)
        val position =
            if (PositionPlausibility.isPlausibleE6(advLat, advLon)) {
                GeoPosition(latitude = advLat / 1_000_000.0, longitude = advLon / 1_000_000.0)
            } else {
                null
            }
        return Event.SelfInfo(
            hexId = hexId,
            publicKey = pubKey,
            deviceName = name,
            advType = advType,
            txPowerDbm = txPwr,
            maxTxPowerDbm = maxTxPwr,
            frequencyKhz = freqKhz,
            bandwidthHz = bwHz,
            spreadFactor = sf,
            codingRate = cr,
            position = position,
            advertLocPolicy = advLocPolicy,
        )
    }

    // Layout: code(1) routeFlag(1) expectedAck(4) estTimeoutMs(4).
    private fun parseSent(bytes: ByteArray): Event {
        // Ten bytes cover the route flag and both uint32 fields; expectedAck is the value a later
        // SendConfirmed carries back.
        if (bytes.size < 10) return Event.Unknown
        return Event.Sent(
            routeFlag = bytes[1].toInt() and 0xFF,
            expectedAck = readUInt32Le(bytes, 2),
            estTimeoutMs = readUInt32Le(bytes, 6),
        )
    }

    // v1: code(1) pubKeyPrefix(6) pathLen(1) txtType(1) senderTimestamp(4) body...
    // v3: code(1) snr(1) unused(2) pubKeyPrefix(6) pathLen(1) txtType(1) senderTimestamp(4) body...
    private fun parseContactMessage(
        bytes: ByteArray,
        v3: Boolean,
    ): Event {
        // The minimum is the header end, base + 12: 13 for v1 and 16 for v3, so an empty body is
        // allowed but a truncated timestamp is not.
        val minLen = if (v3) 16 else 13
        if (bytes.size < minLen) return Event.Unknown
        val snrOffset = if (v3) 1 else null
        val base = if (v3) 4 else 1
        // v3 frames carry SNR as a signed byte in quarter-dB steps: 0xD8 (-40) becomes -10.0. v1
        // frames have no SNR, leaving it null.
        val snr = snrOffset?.let { bytes[it] / 4f }
        // From here every field is relative to base: key prefix at base..base+5, path length at
        // base+6, text type at base+7, timestamp at base+8.
        val pathLen = bytes[base + 6].toInt() and 0xFF
        val txtType = bytes[base + 7].toInt() and 0xFF
        val ts = readUInt32Le(bytes, base + 8)
        // txtType 2 carries 4 extra bytes ahead of the body.
        val bodyOffset = if (txtType == 2) base + 16 else base + 12
        // When txtType is 2 and the frame ends inside its four extra bytes, the body is empty
        // rather than an error; otherwise the rest decodes as UTF-8.
        val body = if (bodyOffset < bytes.size) bytes.copyOfRange(bodyOffset, bytes.size).decodeToString() else ""
        // fromHexId is the six-byte sender key prefix as 12 lower-case hex characters.
        return Event.ContactMessage(
            fromHexId = bytes.toHexString(base, 6),
            pathLenByte = pathLen,
            txtType = txtType,
            unixSeconds = ts,
            body = body,
            snr = snr,
        )
    }

    // v1: code(1) channelIdx(1) pathLen(1) txtType(1) senderTimestamp(4) text
    // v3: code(1) snr(1) unused(2) channelIdx(1) pathLen(1) txtType(1) senderTimestamp(4) text
    private fun parseChannelMessage(
        bytes: ByteArray,
        v3: Boolean,
    ): Event {
        // The minimum is base + 7, the end of the timestamp, so an empty text is accepted.
        val minLen = if (v3) 11 else 8
        if (bytes.size < minLen) return Event.Unknown
        val snr: Float?
        val base: Int
        if (v3) {
            // Same signed quarter-dB SNR encoding as direct messages.
            snr = bytes[1] / 4f
            base = 4
        } else {
            snr = null
            base = 1
        }
        val channelIndex = bytes[base].toInt() and 0xFF
        val pathLen = bytes[base + 1].toInt() and 0xFF
        // The text-type byte at base + 2 is skipped; the timestamp starts at base + 3 and the text
        // at base + 7.
        val ts = readUInt32Le(bytes, base + 3)
        val bodyOffset = base + 7
        // The decoded text is split into sender and body by channelMessage, which parseChannelData
        // shares.
        val wireText = if (bodyOffset < bytes.size) bytes.copyOfRange(bodyOffset, bytes.size).decodeToString() else ""
        return channelMessage(
            channelIdx = channelIndex,
            pathLen = pathLen,
            ts = ts,
            wireBody = wireText,
            snr = snr,
        )
    }

    // code(1) snr(1) unused(2) channelSlot(1) pathLen(1) dataType(2 LE) dataLen(1) data[dataLen]
    private fun parseChannelData(bytes: ByteArray): Event {
        // Nine header bytes plus at least one more; the declared data length is checked separately
        // below.
        if (bytes.size < 10) return Event.Unknown

        val snr = bytes[1] / 4f
        val channelSlot = bytes[4].toInt() and 0xFF
        val pathLen = bytes[5].toInt() and 0xFF
        // The data type is a little-endian uint16 assembled inline: bytes 0x01 0x02 give 0x0201.
        val dataType = (bytes[6].toInt() and 0xFF) or ((bytes[7].toInt() and 0xFF) shl 8)
        val dataLen = bytes[8].toInt() and 0xFF
        // Rejects a declared length running past the frame: with dataLen 5 the frame needs at
        // least 14 bytes. Extra trailing bytes are ignored.
        if (9 + dataLen > bytes.size) return Event.Unknown

        // When MeshCoreChannelData.wireText yields null the frame becomes ChannelDataIgnored, so
        // callers can tell recognised but textless data from unknown opcodes.
        val wireBody =
            MeshCoreChannelData.wireText(
                dataType = dataType,
                applicationData = bytes.copyOfRange(9, 9 + dataLen),
            ) ?: return Event.ChannelDataIgnored
        // The frame carries no sender timestamp, so the local clock at parse time, in Unix
        // seconds, is used instead.
        return channelMessage(
            channelIdx = channelSlot,
            pathLen = pathLen,
            ts = (currentTimeMs() / 1000).toInt(),
            wireBody = wireBody,
            snr = snr,
        )
    }

    /**
     * Splits wire text of the form "name: body" at the first colon only. "Ann: see: here" gives
     * sender "Ann" and body "see: here"; ": hi" gives no sender and body "hi". Internal rather
     * than private, so it can be called from elsewhere in the module.
     */
    internal fun channelMessage(
        channelIdx: Int,
        pathLen: Int,
        ts: Int,
        wireBody: String,
        snr: Float?,
    ): Event.ChannelMessage {
        val colonIdx = wireBody.indexOf(':')
        val sender: String?
        val body: String
        if (colonIdx >= 0) {
            sender = wireBody.substring(0, colonIdx).trim()
            body = wireBody.substring(colonIdx + 1).trim()
        } else {
            sender = null
            // Without a colon the body is the wire text as-is, not trimmed.
            body = wireBody
        }
        // An empty sender, from text starting with ':' or with only spaces before it, becomes
        // null; rawText always keeps the original text.
        return Event.ChannelMessage(
            channelIndex = channelIdx,
            pathLenByte = pathLen,
            unixSeconds = ts,
            senderNodeName = sender?.takeIf { it.isNotEmpty() },
            body = body,
            rawText = wireBody,
            snr = snr,
        )
    }

    // code(1) currTime(4 LE).
    private fun parseCurrentTime(bytes: ByteArray): Event {
        // Unix seconds as a signed Int, so values of 2^31 or more read negative.
        if (bytes.size < 5) return Event.Unknown
        return Event.CurrentTime(unixSeconds = readUInt32Le(bytes, 1))
    }

    // code(1) battMv(2 LE) usedKb(4 LE) totalKb(4 LE)
    private fun parseBattAndStorage(bytes: ByteArray): Event {
        // Eleven bytes: code, a two-byte battery voltage, and two four-byte storage counters at
        // offsets 3 and 7.
        if (bytes.size < 11) return Event.Unknown
        return Event.BattAndStorage(
            batteryMv = readUInt16Le(bytes, 1),
            usedKb = readUInt32Le(bytes, 3),
            totalKb = readUInt32Le(bytes, 7),
        )
    }

    // code(1) fwVerCode(1, byte) maxContacts(1, byte ×2) maxChannels(1) blePin(4 LE)
    // fwBuild[12] model[40] version[20] unused(1) pathHashMode(1) ...
    // fwVerCode at offset 1 is a raw BYTE, not uint16
    private fun parseDeviceInfo(bytes: ByteArray): Event {
        // 80 bytes reach the end of the version field at offset 79; the trailing path-hash mode is
        // optional.
        if (bytes.size < 80) return Event.Unknown
        val firmwareVerCode = bytes[1].toInt() and 0xFF
        // The frame carries `maxContacts / 2`.
        val maxContacts = (bytes[2].toInt() and 0xFF) * 2
        val maxChannels = bytes[3].toInt() and 0xFF
        val blePin = readUInt32Le(bytes, 4)
        // Fixed-width text fields: build at 8–19, model at 20–59, version at 60–79, each cut at
        // the first NUL and trimmed.
        val firmwareBuild = nullPaddedString(bytes, 8, 12)
        val model = nullPaddedString(bytes, 20, 40)
        val version = nullPaddedString(bytes, 60, 20)
        // pathHashMode at offset 81, only when the frame is long enough; values outside 0..2 are ignored.
        val hashMode =
            if (bytes.size > 81) {
                // The byte at offset 80 is skipped; the mode byte sits at 81.
                val v = bytes[81].toInt() and 0xFF
                if (v in 0..2) v else null
            } else {
                null
            }
        return Event.DeviceInfo(
            firmwareVerCode = firmwareVerCode,
            maxContacts = maxContacts,
            maxChannels = maxChannels,
            blePin = blePin,
            firmwareBuild = firmwareBuild,
            model = model,
            version = version,
            pathHashMode = hashMode,
        )
    }

    // code(1) name(31, null-padded) key(16)
    // total length = 48 bytes.
    private fun parseDefaultFloodScope(bytes: ByteArray): Event {
        // A short frame is not Unknown here; it is reported the same as a device with no scope
        // set.
        if (bytes.size < 48) return Event.DefaultFloodScope(null, null)
        val name = nullPaddedString(bytes, 1, 31)
        val key = bytes.copyOfRange(32, 48) // 16-byte key
        // An empty name means no scope, so the key is dropped whatever its bytes hold.
        return if (name.isEmpty()) {
            Event.DefaultFloodScope(null, null)
        } else {
            Event.DefaultFloodScope(name = name, key = key)
        }
    }

    // code(1) slotIndex(1) name(32, null-padded) psk(16)
    // total length = 50 bytes.
    // An all-zero PSK is reported as null.
    private fun parseChannelInfo(bytes: ByteArray): Event {
        // Fifty bytes: code, slot, a 32-byte name at 2–33 and the 16-byte PSK at 34–49.
        if (bytes.size < 50) return Event.Unknown
        val slotIndex = bytes[1].toInt() and 0xFF
        val name = nullPaddedString(bytes, 2, 32)
        val psk = bytes.copyOfRange(34, 50)
        val allZero = psk.all { it == 0.toByte() }
        // An empty name is replaced from the slot index, so slot 3 becomes "Channel 3" and
        // ChannelInfo.name is never empty.
        return Event.ChannelInfo(
            slotIndex = slotIndex,
            name = name.ifEmpty { "Channel $slotIndex" },
            psk = if (allZero) null else psk,
        )
    }

    // code(1) pubKey(32); the hex id is taken from the first 6 key bytes.
    private fun parseContactAdvert(bytes: ByteArray): Event {
        // The whole 32-byte key must be present even though only its first six bytes are read.
        if (bytes.size < 33) return Event.Unknown
        // Yields 12 lower-case hex characters from offsets 1–6.
        val prefix6 = bytes.toHexString(1, 6)
        return Event.ContactAdvert(prefix6)
    }

    // code(1) bitmask(1) maxHops(1).
    // Gate maxHops on byte count — an older reply may only carry the bitmask.
    private fun parseAutoAddConfig(bytes: ByteArray): Event {
        if (bytes.size < 2) return Event.Unknown
        val bitmask = bytes[1].toInt() and 0xFF
        val maxHops = if (bytes.size >= 3) bytes[2].toInt() and 0xFF else 0
        return Event.AutoAddConfig(bitmask = bitmask, maxHops = maxHops)
    }

    // code(1) pubKey(32); the hex id is taken from the first 6 key bytes.
    private fun parsePathUpdated(bytes: ByteArray): Event {
        if (bytes.size < 33) return Event.Unknown
        // Same six-byte prefix as ContactAdvert, built with hexSubstring rather than the
        // toHexString extension; both give identical output.
        val hexId = hexSubstring(bytes, 1, 6)
        return Event.PathUpdated(hexId)
    }

    // code(1) pubKey(32); the hex id is taken from the first 6 key bytes.
    private fun parseContactDeleted(bytes: ByteArray): Event {
        if (bytes.size < 33) return Event.Unknown
        val hexId = hexSubstring(bytes, 1, 6)
        return Event.ContactDeleted(hexId)
    }

    // PUSH_CODE_SEND_CONFIRMED layout: code(1) expectedAck(4 LE) roundTripMs(4 LE).
    private fun parseSendConfirmed(bytes: ByteArray): Event {
        // Nine bytes: the ack value to match against Sent.expectedAck and the measured round-trip
        // time in milliseconds.
        if (bytes.size < 9) return Event.Unknown
        return Event.SendConfirmed(
            expectedAck = readUInt32Le(bytes, 1),
            roundTripMs = readUInt32Le(bytes, 5),
        )
    }

    // code(1) reserved(1) pathLen(1) flags(1) tag(4 LE) authCode(4 LE)
    // pathHashes[pathLen] pathSnrs[pathLen >> (flags & 3)] finalSnr(1)
    // The low two bits of flags give the per-hop hash size as a power of two.
    private fun parseTraceData(bytes: ByteArray): Event {
        // Twelve bytes cover the fixed header; the variable part is checked once path length and
        // flags are known.
        if (bytes.size < 12) return Event.Unknown
        val pathLen = bytes[2].toInt() and 0xFF
        val flags = bytes[3].toInt() and 0xFF
        val tag = readUInt32Le(bytes, 4)
        val authCode = readUInt32Le(bytes, 8)
        // Per-hop hash size in bytes, 1 shl (flags and 3): flags 1 gives 2-byte hashes, flags 3
        // gives 8-byte hashes.
        val pathSnrSize = 1 shl (flags and 0x03)
        // Hop count is the hash-byte length divided by hash size, rounded down: pathLen 6 with
        // 2-byte hashes gives 3 hops.
        val hops = if (pathSnrSize > 0) pathLen / pathSnrSize else 0
        // One SNR byte per hop, computed by shifting; for pathLen 6 and flags 1 it is 3.
        val pathSnrLen = pathLen ushr (flags and 0x03)
        // Header, hash bytes, SNR bytes and the final SNR byte: 12 + 6 + 3 + 1 = 22 for the
        // example, and a shorter frame yields Unknown.
        val expectedSize = 12 + pathLen + pathSnrLen + 1
        if (bytes.size < expectedSize) return Event.Unknown
        // Hashes start at offset 12, one hex string per hop: offsets 12, 14 and 16 in the example.
        val pathHashes = (0 until hops).map { bytes.toHexString(12 + it * pathSnrSize, pathSnrSize) }
        val pathSnrStart = 12 + pathLen
        // Hop SNRs follow the hashes, each a signed byte in quarter-dB steps, at 18–20 in the
        // example, with the final SNR at 21.
        val pathSnrs = (0 until pathSnrLen).map { bytes[pathSnrStart + it] / 4f }
        val finalSnr = bytes[pathSnrStart + pathSnrLen] / 4f
        return Event.TraceData(
            tag = tag,
            authCode = authCode,
            flags = flags,
            pathHashes = pathHashes,
            pathSnrs = pathSnrs,
            finalSnr = finalSnr,
        )
    }

    // code(1) snr(1) rssi(1) loraFrame(rest)
    private fun parseLogRxData(bytes: ByteArray): Event {
        // Needs at least one LoRa byte after SNR and RSSI; whether that frame is well formed is
        // left to MeshCoreLoraFrame.parse, whose null result maps to Unknown.
        if (bytes.size < 4) return Event.Unknown

        val snr = bytes[1] / 4f // MeshCore LogRxData packs SNR as i8/4.
        // RSSI is a signed byte, so 0xB0 reads as -80.
        val rssi = bytes[2].toInt()

        val loraFrame = MeshCoreLoraFrame.parse(bytes.copyOfRange(3, bytes.size)) ?: return Event.Unknown
        // The hash inputs are payload type and payload only, so the relay path cannot affect it.
        val packetHash =
            MeshCoreGroupCipher.calculatePacketHash(
                loraFrame.payloadType,
                loraFrame.payload,
            )

        // Route types 2 and 3 are flagged as direct; every other route type gives false.
        return Event.HeardPacket(
            payloadType = loraFrame.payloadType,
            path = loraFrame.path,
            hashSize = loraFrame.hashSize,
            payload = loraFrame.payload,
            packetHash = packetHash,
            snr = snr,
            rssi = rssi,
            transportCode = loraFrame.transportCode,
            isDirectRoute = loraFrame.routeType == 2 || loraFrame.routeType == 3,
        )
    }

    // code(1) unused(1) prefix(6) outPathLen(1) outPath inPathLen(1) inPath
    private fun parsePathDiscoveryResponse(bytes: ByteArray): Event {
        // Ten bytes is the smallest accepted frame: the header through offset 7 plus two
        // path-length bytes describing empty paths. Each path is then bounds-checked as it is
        // read.
        if (bytes.size < 10) return Event.Unknown

        val hexPrefix = hexSubstring(bytes, 2, 6) // 6-byte prefix at offset 2
        // Shared cursor advanced by readPath, so the outbound path must be read before the inbound
        // one.
        var offset = 8

        // Reads one length byte at the cursor, decodes it through meshCorePathHashSize and
        // meshCorePathHopCount, then reads that many hashes and moves the cursor past them.
        // Returns null when the frame ends, either helper yields null, or the path exceeds 64
        // bytes or the frame.
        fun readPath(): List<String>? {
            if (offset >= bytes.size) return null
            val pathHashMode = bytes[offset].toInt() and 0xFF
            offset += 1

            val pathHashSize = meshCorePathHashSize(pathHashMode) ?: return null
            val pathHashCount = meshCorePathHopCount(pathHashMode) ?: return null
            val byteCount = pathHashCount * pathHashSize
            if (byteCount > MAX_PATH_SIZE || offset + byteCount > bytes.size) return null

            // Each hop becomes a lower-case hex string of pathHashSize bytes.
            val path = (0 until pathHashCount).map { bytes.toHexString(offset + it * pathHashSize, pathHashSize) }
            offset += byteCount
            return path
        }

        // A failure on either path discards the whole response as Unknown.
        val outPath = readPath() ?: return Event.Unknown
        val inPath = readPath() ?: return Event.Unknown

        return Event.PathDiscoveryResponse(hexPrefix, outPath, inPath)
    }

    // PUSH_CODE_BINARY_RESPONSE layout: code(1) reserved(1) tag(4 LE) payload...
    private fun parseBinaryResponse(bytes: ByteArray): Event {
        // Six bytes is the header alone, so an empty payload is accepted; the reserved byte at
        // offset 1 is not read.
        if (bytes.size < 6) return Event.Unknown

        return Event.BinaryResponse(
            tag = readUInt32Le(bytes, 2),
            payload = bytes.copyOfRange(6, bytes.size),
        )
    }

    // PUSH_CODE_CONTROL_DATA layout: code(1) snr(1) rssi(1) unused(1) nodeType(1)
    //                                remoteSnr(1) tag(4 LE) pubKey(up to 32 bytes)
    // SNR fields are int8 divided by 4.
    private fun parseControlData(bytes: ByteArray): Event {
        // 18 bytes guarantee at least 8 public-key bytes after the 10-byte header.
        if (bytes.size < 18) return Event.Unknown
        val localSnr = bytes[1] / 4f
        val rssi = bytes[2].toInt()
        // The upper nibble selects the control subtype and the lower nibble carries the node type:
        // 0x92 passes and reports nodeType 2, while 0x82 is rejected.
        val nodeTypeByte = bytes[4].toInt() and 0xFF
        // Only discover responses (upper nibble 0x9) are accepted.
        if (nodeTypeByte and 0xF0 != 0x90) return Event.Unknown
        val remoteSnr = bytes[5] / 4f
        val recvTag = readUInt32Le(bytes, 6)
        // Reads whatever key bytes follow, capped at 32: a 30-byte frame yields 20 bytes, or 40
        // hex characters, and any frame of 42 bytes or more yields 64.
        val pubKeyLen = minOf(bytes.size - 10, PUB_KEY_SIZE)
        val pubKey = bytes.toHexString(10, pubKeyLen)
        return Event.DiscoverResponse(
            nodeType = nodeTypeByte and 0xF,
            pubKeyHex = pubKey,
            tag = recvTag,
            remoteSnr = remoteSnr,
            localSnr = localSnr,
            localRssi = rssi,
        )
    }

    /**
     * Maps the record's advert type byte to a role; only types 1 and 2 are named.
     */
    private fun meshCoreRole(advType: Int): ContactRole =
        when (advType) {
            ADV_TYPE_CHAT -> {
                ContactRole.COMPANION
            }

            ADV_TYPE_REPEATER -> {
                ContactRole.REPEATER
            }

            else -> {
                ContactRole.UNKNOWN
            }
        }

    /**
     * Assembles four bytes least significant first into a signed Int: 01 00 00 80 gives
     * 0x80000001, which is negative. Callers that need the full unsigned range widen with a
     * 0xFFFF_FFFF mask, as the lastSeen and air-time reads do. No bounds check here; callers
     * verify length first.
     */
    private fun readUInt32Le(
        bytes: ByteArray,
        offset: Int,
    ): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)

    /**
     * The same bits already form a two's-complement Int, so signed reads need no extra work: FF FF
     * FF FF gives -1, and southern or western coordinates come out negative.
     */
    private fun readInt32Le(
        bytes: ByteArray,
        offset: Int,
    ): Int = readUInt32Le(bytes, offset)

    /**
     * Assembles two bytes into 0..65535 with no sign; parse sign-extends it with toShort where a
     * signed value is needed.
     */
    private fun readUInt16Le(
        bytes: ByteArray,
        offset: Int,
    ): Int = (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

    /**
     * Reads at most length bytes from offset, stopping early at the first NUL or the end of the
     * array, then decodes as UTF-8 and trims surrounding whitespace. "Bob" followed by zeros gives
     * "Bob"; a field starting with NUL gives an empty string. Clamping to bytes.size keeps a short
     * frame from throwing.
     */
    private fun nullPaddedString(
        bytes: ByteArray,
        offset: Int,
        length: Int,
    ): String {
        val end = minOf(offset + length, bytes.size)
        var nul = offset
        while (nul < end && bytes[nul] != 0.toByte()) nul++
        return bytes.copyOfRange(offset, nul).decodeToString().trim()
    }

    /**
     * Two lower-case hex characters per byte over [start, start + len): 0xAB becomes "ab". Indices
     * are not checked, so callers must first ensure the range lies inside the array.
     */
    private fun ByteArray.toHexString(
        start: Int,
        len: Int,
    ): String {
        val sb = StringBuilder(len * 2)
        for (j in start until start + len) {
            val b = this[j].toInt() and 0xFF
            sb.append(HEX_DIGITS[b ushr 4])
            sb.append(HEX_DIGITS[b and 0xF])
        }
        return sb.toString()
    }

    /**
     * Same output as toHexString, taking the array as a parameter; used for contact and self-info
     * prefixes and the path-updated and deletion pushes.
     */
    private fun hexSubstring(
        bytes: ByteArray,
        start: Int,
        len: Int,
    ): String {
        val sb = StringBuilder(len * 2)
        for (i in start until start + len) {
            val b = bytes[i].toInt() and 0xFF
            sb.append(HEX_DIGITS[b ushr 4])
            sb.append(HEX_DIGITS[b and 0xF])
        }
        return sb.toString()
    }

    // Reinterprets the int's bits as an unsigned 32-bit value.
    private fun Int.toUnsignedLong(): Long = this.toLong() and 0xFFFF_FFFFL
}
