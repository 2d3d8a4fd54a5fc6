/*
 * Models each request the companion sends to the device as a sealed hierarchy. Each variant passes
 * its oneof field number to the constructor, and body() serialises the variant's own fields with
 * the rmnProto builder. readBody in the companion object works the other way: from a oneof number
 * and the body bytes, it rebuilds the matching variant. The field numbers used in body() and in
 * readBody must therefore stay in step, or a message will not survive a round trip. Nested slot
 * configs, device configs, destinations and contacts go out through their write methods and come
 * back through their read functions.
 */
package chat.ramble.protocol.multinode

// ── Outbound — companion → device (RmnToDevice) ─────────────────────

/** A message sent to the device. [field] is the RmnToDevice oneof field number. */
sealed class RmnToDevice(val field: Int) {

    /** Encodes this message's body fields. */
    fun body(): ByteArray = rmnProto {
        // The compiler requires an arm for every variant of the sealed class here. readBody
        // instead ends in an else, so a new oneof number left out of it decodes as Unknown.
        when (this@RmnToDevice) {
            is Hello -> {
                // These seven numbers must match the ones readBody reads for oneof 10. A bare
                // Hello() sends apiMajor 1 and apiMinor 0 from the constructor defaults.
                uint(1, apiMajor); uint(2, apiMinor); string(3, appVersion)
                bytes(4, clientId); string(5, clientName)
                bytes(6, authToken); bool(7, takeover)
            }
            // Unknown shares the empty arm. Re-encoding Unknown(99) therefore yields an empty body
            // under field 99, whatever payload the received message carried.
            GetStatus, Ping, GetDeviceConfig, is Unknown -> Unit // empty body
            is SetTime -> uint(1, unixMs)
            is ValidateSlotConfig -> {
                // The slot config is written as a nested message, and readBody passes the bytes of
                // field 1 to RmnSlotConfig.read.
                message(1) { config.write(this) }
                // optFixed64 pairs with fixed64OrNull in readBody, so a null replacingSlotUid is
                // meant to decode as null rather than as a slot uid of 0.
                optFixed64(2, replacingSlotUid)
            }
            is AddSlot -> message(1) { config.write(this) }
            is UpdateSlot -> { fixed64(1, slotUid); message(2) { config.write(this) } }
            is RemoveSlot -> fixed64(1, slotUid)
            is SetSlotEnabled -> { fixed64(1, slotUid); bool(2, enabled) }
            is GetSlot -> fixed64(1, slotUid)
            is ExportSlotKey -> fixed64(1, slotUid)
            is UpdatePosition -> {
                // sint is used because latitude, longitude and altitude can be negative. For
                // example, 51.5° gives latE7 = 515000000 and -0.1278° gives lonE7 = -1278000. Even
                // ±180° (±1800000000) fits in Int.
                sint(1, latE7); sint(2, lonE7); sint(3, altM); uint(4, fixUnixMs)
            }
            is SetDeviceConfig -> message(1) { config.write(this) }
            is DeviceAction -> { uint(1, action.wire); uint(2, confirmReqId) }
            is Send -> {
                // The field order here is the contract with readBody's oneof-40 arm. The nested
                // data message at field 4 has its own numbering from 1 to 4.
                fixed64(1, slotUid)
                message(2) { dest.write(this) }
                // Text is written as UTF-8 bytes, and readBody turns it back into a String with
                // decodeToString.
                if (text != null) bytesAlways(3, text.encodeToByteArray())
                // The sub-message is written whenever dataPayload is non-null, even if empty.
                // dataPort, wantResponse and requestId exist only inside it, so they are not sent
                // with a text-only Send.
                if (dataPayload != null) message(4) {
                    uint(1, dataPort); bytes(2, dataPayload)
                    bool(3, wantResponse); optUint(4, requestId)
                }
                bool(5, wantAck)
                // Nullable Int options are widened to Long for optUint and read back with
                // intOrNull. For example, hopLimit = 3 goes out as 3L in field 6 and returns as 3.
                optUint(6, hopLimit?.toLong())
                // floodScope follows the text pattern: written with bytesAlways when non-null and
                // read back through raw(7), so an empty scope string is kept apart from no scope.
                if (floodScope != null) bytesAlways(7, floodScope.encodeToByteArray())
                // pathOverride and floodScopeKey have no null state. Their empty-array default
                // means unset, and readBody reads both with p.bytes into non-null arrays.
                bytes(8, pathOverride)
                optUint(9, replyId); optUint(10, emoji); optUint(11, packetId)
                optUint(12, codingRateOverride?.toLong())
                optUint(13, mcTimestamp)
                optUint(14, mcTxtType?.toLong())
                bytes(15, floodScopeKey)
                optUint(16, mcAttempt?.toLong())
                optUint(17, channelIndex?.toLong())
                optUint(18, maxRetransmit?.toLong())
            }
            is Traceroute -> { fixed64(1, slotUid); uint(2, nodeNum); uint(3, hopLimit) }
            is McTrace -> {
                // readBody passes these four values to McTrace positionally, in this same order.
                fixed64(1, slotUid); bytes(2, path); uint(3, pathHashSize); uint(4, tag)
            }
            is McPathDiscovery -> { fixed64(1, slotUid); bytes(2, publicKey) }
            is McControlDiscover -> {
                // Unlike McTrace, tag is optional here, so it goes through optUint and returns
                // through longOrNull.
                fixed64(1, slotUid); uint(2, typeFilter); optUint(3, tag)
            }
            is SendAdvert -> { fixed64(1, slotUid); bool(2, flood) }
            is SendPosition -> { fixed64(1, slotUid); bool(2, flood) }
            is RequestTelemetry -> {
                fixed64(1, slotUid); message(2) { dest.write(this) }
            }
            is LinkPing -> { fixed64(1, slotUid); uint(2, nodeNum) }
            is ContactsSync -> { fixed64(1, slotUid); uint(2, since) }
            is UpsertContact -> message(1) { contact.write(this) }
            is RemoveContact -> {
                // A contact can be named by publicKey or by nodeNum. Both are always written, and
                // the one not used keeps its default of an empty array or 0.
                fixed64(1, slotUid); bytes(2, publicKey); uint(3, nodeNum)
            }
            is SetContactPinned -> {
                fixed64(1, slotUid); bytes(2, publicKey); uint(3, nodeNum); bool(4, pinned)
            }
            is SetContactPath -> {
                fixed64(1, slotUid); bytes(2, publicKey); bytes(3, path); uint(4, pathHashSize)
            }
            is ResetContactPath -> { fixed64(1, slotUid); bytes(2, publicKey) }
            is SyncRequest -> {
                uint(1, afterSeq); uint(2, maxRecords)
                bool(3, messagesTier); bool(4, packetsTier)
            }
            is SyncAck -> { uint(1, upToSeq); optFixed64(2, slotUid) }
        }
    }

    /**
     * Data classes compare ByteArray fields by reference in equals and hashCode. Two Hello values
     * decoded from identical bytes are therefore not equal. The same holds for every variant below
     * with a ByteArray field.
     */
    data class Hello(
        val apiMajor: Int = 1, val apiMinor: Int = 0, val appVersion: String = "",
        val clientId: ByteArray = ByteArray(0), val clientName: String = "",
        val authToken: ByteArray = ByteArray(0), val takeover: Boolean = false,
    ) : RmnToDevice(10)

    /**
     * Ping, GetStatus and GetDeviceConfig carry no fields, so readBody returns the same singleton
     * every time.
     */
    data object Ping : RmnToDevice(11)

    /**
     * Oneof numbers do not follow declaration order: GetStatus is 13 and SetTime is 12. Only the
     * number passed to the constructor matters.
     */
    data object GetStatus : RmnToDevice(13)

    data class SetTime(val unixMs: Long) : RmnToDevice(12)

    data class ValidateSlotConfig(
        val config: RmnSlotConfig,
        val replacingSlotUid: Long? = null,
    ) : RmnToDevice(20)

    data class AddSlot(val config: RmnSlotConfig) : RmnToDevice(21)

    data class UpdateSlot(val slotUid: Long, val config: RmnSlotConfig) : RmnToDevice(22)

    data class RemoveSlot(val slotUid: Long) : RmnToDevice(23)

    data class SetSlotEnabled(val slotUid: Long, val enabled: Boolean) : RmnToDevice(24)

    data class GetSlot(val slotUid: Long) : RmnToDevice(25)

    data class ExportSlotKey(val slotUid: Long) : RmnToDevice(26)

    /** Position in degrees × 1e7, altitude in metres, fix time in Unix ms. */
    data class UpdatePosition(
        val latE7: Int, val lonE7: Int, val altM: Int, val fixUnixMs: Long,
    ) : RmnToDevice(27)

    data class SetDeviceConfig(val config: RmnDeviceConfig) : RmnToDevice(30)

    data object GetDeviceConfig : RmnToDevice(31)

    /** Administrative device actions. */
    data class DeviceAction(
        val action: Action,
        val confirmReqId: Int = 0,
    ) : RmnToDevice(32) {
        /**
         * wire is the value written as field 1. On decode, any value with no matching entry falls
         * back to REBOOT, so a new action needs its own entry with its wire number.
         */
        enum class Action(val wire: Int) {
            REBOOT(0),
            FACTORY_RESET(1),
            ENTER_DFU(2),
        }
    }

    /**
     * Send a text message or app-data payload. Set one of [text] /
     * [dataPayload]; [body] writes each one that is non-null, the text
     * always (empty text still means "this is a text send"). The remaining
     * options default to unset or zero.
     */
    data class Send(
        val slotUid: Long,
        val dest: RmnDestination,
        val text: String? = null,
        val dataPort: Int = 0,
        val dataPayload: ByteArray? = null,
        val wantAck: Boolean = false,
        val hopLimit: Int? = null,
        val floodScope: String? = null,
        val pathOverride: ByteArray = ByteArray(0),
        val replyId: Long? = null,
        val emoji: Long? = null,
        val packetId: Long? = null,
        val codingRateOverride: Int? = null,
        val wantResponse: Boolean = false,
        val requestId: Long? = null,
        val mcTimestamp: Long? = null,
        val mcTxtType: Int? = null,
        val floodScopeKey: ByteArray = ByteArray(0),
        val mcAttempt: Int? = null,
        val channelIndex: Int? = null,
        val maxRetransmit: Int? = null,
    ) : RmnToDevice(40)

    data class Traceroute(
        val slotUid: Long, val nodeNum: Long, val hopLimit: Int,
    ) : RmnToDevice(41)

    data class McTrace(
        val slotUid: Long, val path: ByteArray, val pathHashSize: Int, val tag: Long,
    ) : RmnToDevice(42)

    data class McPathDiscovery(
        val slotUid: Long, val publicKey: ByteArray,
    ) : RmnToDevice(43)

    /**
     * typeFilter is always written, while a null tag leaves field 3 out.
     */
    data class McControlDiscover(
        val slotUid: Long, val typeFilter: Int, val tag: Long? = null,
    ) : RmnToDevice(44)

    data class SendAdvert(
        val slotUid: Long, val flood: Boolean,
    ) : RmnToDevice(45)

    data class SendPosition(
        val slotUid: Long, val flood: Boolean,
    ) : RmnToDevice(46)

    /** Requests telemetry from [dest]. */
    data class RequestTelemetry(
        val slotUid: Long, val dest: RmnDestination,
    ) : RmnToDevice(47)

    data class LinkPing(
        val slotUid: Long, val nodeNum: Long,
    ) : RmnToDevice(48)

    data class ContactsSync(
        val slotUid: Long, val since: Long,
    ) : RmnToDevice(50)

    data class UpsertContact(val contact: RmnContact) : RmnToDevice(51)

    /**
     * Both identifiers have defaults, so a caller can pass only the one it has.
     */
    data class RemoveContact(
        val slotUid: Long,
        val publicKey: ByteArray = ByteArray(0),
        val nodeNum: Long = 0,
    ) : RmnToDevice(52)

    data class SetContactPinned(
        val slotUid: Long,
        val publicKey: ByteArray = ByteArray(0),
        val nodeNum: Long = 0,
        val pinned: Boolean,
    ) : RmnToDevice(53)

    data class SetContactPath(
        val slotUid: Long, val publicKey: ByteArray, val path: ByteArray, val pathHashSize: Int,
    ) : RmnToDevice(54)

    data class ResetContactPath(
        val slotUid: Long, val publicKey: ByteArray,
    ) : RmnToDevice(55)

    /**
     * Both tier flags default to true, so they are sent as true unless the caller passes false.
     */
    data class SyncRequest(
        val afterSeq: Long, val maxRecords: Int,
        val messagesTier: Boolean = true, val packetsTier: Boolean = true,
    ) : RmnToDevice(60)

    data class SyncAck(val upToSeq: Long, val slotUid: Long? = null) : RmnToDevice(61)

    /**
     * A field number this build doesn't know. Carries the field number
     * only, no payload — [body] is empty.
     */
    data class Unknown(val unknownField: Int) : RmnToDevice(unknownField)

    /**
     * Holds the decoder that turns a received oneof number plus body bytes into a variant.
     */
    companion object {
        /**
         * Parses a request-body payload into the variant for [field];
         * unknown field numbers give [Unknown].
         */
        fun readBody(field: Int, b: ByteArray): RmnToDevice {
            // p is queried by field number in every arm below. Nested messages are handed to their
            // own read functions as bytes.
            val p = Fields(b)
            return when (field) {
                10 -> Hello(
                    apiMajor = p.int(1), apiMinor = p.int(2), appVersion = p.str(3),
                    clientId = p.bytes(4), clientName = p.str(5),
                    authToken = p.bytes(6), takeover = p.bool(7),
                )
                11 -> Ping
                12 -> SetTime(p.long(1))
                13 -> GetStatus
                20 -> ValidateSlotConfig(
                    RmnSlotConfig.read(p.bytes(1)), p.fixed64OrNull(2)
                )
                21 -> AddSlot(RmnSlotConfig.read(p.bytes(1)))
                22 -> UpdateSlot(p.fixed64(1), RmnSlotConfig.read(p.bytes(2)))
                23 -> RemoveSlot(p.fixed64(1))
                24 -> SetSlotEnabled(p.fixed64(1), p.bool(2))
                25 -> GetSlot(p.fixed64(1))
                26 -> ExportSlotKey(p.fixed64(1))
                27 -> UpdatePosition(p.sint(1), p.sint(2), p.sint(3), p.long(4))
                30 -> SetDeviceConfig(RmnDeviceConfig.read(p.bytes(1)))
                31 -> GetDeviceConfig
                // The action is looked up by its wire value among Action.entries, with REBOOT used
                // when nothing matches. confirmReqId comes from field 2.
                32 -> DeviceAction(
                    DeviceAction.Action.entries.firstOrNull { it.wire == p.int(1) }
                        ?: DeviceAction.Action.REBOOT,
                    p.int(2),
                )
                40 -> {
                    // Field 4 present means a data payload (even when empty);
                    // otherwise it's a text send.
                    var dataPayload: ByteArray? = null
                    var dataPort = 0
                    var wantResponse = false
                    var requestId: Long? = null
                    p.raw(4)?.let { raw ->
                        dataPayload = ByteArray(0)
                        // The nested data message is walked with RmnReader rather than Fields.
                        // Each recognised field is assigned as it appears, and any other field is
                        // skipped.
                        val q = RmnReader(raw)
                        var qn: Int
                        // next() is captured into qn through also, and the loop stops when it goes
                        // negative. A field 2 overwrites the empty array set above, so a
                        // sub-message holding only {1: 5} yields dataPort 5 with an empty payload.
                        while (q.next().also { qn = it } >= 0) when (qn) {
                            1 -> dataPort = q.int()
                            2 -> dataPayload = q.bytes()
                            3 -> wantResponse = q.bool()
                            4 -> requestId = q.uint32()
                            else -> q.skip()
                        }
                    }
                    // The text arm always writes field 3 (bytesAlways), so an
                    // empty text still reconstructs as Send(text = "").
                    Send(
                        slotUid = p.fixed64(1),
                        dest = RmnDestination.read(p.bytes(2)),
                        text = p.raw(3)?.decodeToString(),
                        dataPort = dataPort,
                        dataPayload = dataPayload,
                        wantAck = p.bool(5),
                        hopLimit = p.intOrNull(6),
                        floodScope = p.raw(7)?.decodeToString(),
                        pathOverride = p.bytes(8),
                        replyId = p.longOrNull(9),
                        emoji = p.longOrNull(10),
                        packetId = p.longOrNull(11),
                        codingRateOverride = p.intOrNull(12),
                        mcTimestamp = p.longOrNull(13),
                        mcTxtType = p.intOrNull(14),
                        floodScopeKey = p.bytes(15),
                        mcAttempt = p.intOrNull(16),
                        channelIndex = p.intOrNull(17),
                        maxRetransmit = p.intOrNull(18),
                        wantResponse = wantResponse,
                        requestId = requestId,
                    )
                }
                // Like every arm that reads fixed64(1), this reads the slot uid as the fixed
                // 64-bit value that body() writes. nodeNum and hopLimit mirror the uint writes.
                41 -> Traceroute(p.fixed64(1), p.long(2), p.int(3))
                42 -> McTrace(p.fixed64(1), p.bytes(2), p.int(3), p.long(4))
                43 -> McPathDiscovery(p.fixed64(1), p.bytes(2))
                44 -> McControlDiscover(p.fixed64(1), p.int(2), p.longOrNull(3))
                45 -> SendAdvert(p.fixed64(1), p.bool(2))
                46 -> SendPosition(p.fixed64(1), p.bool(2))
                47 -> RequestTelemetry(p.fixed64(1), RmnDestination.read(p.bytes(2)))
                48 -> LinkPing(p.fixed64(1), p.long(2))
                50 -> ContactsSync(p.fixed64(1), p.long(2))
                51 -> UpsertContact(RmnContact.read(p.bytes(1)))
                52 -> RemoveContact(p.fixed64(1), p.bytes(2), p.long(3))
                53 -> SetContactPinned(p.fixed64(1), p.bytes(2), p.long(3), p.bool(4))
                54 -> SetContactPath(p.fixed64(1), p.bytes(2), p.bytes(3), p.int(4))
                55 -> ResetContactPath(p.fixed64(1), p.bytes(2))
                // Arguments are positional in the order afterSeq, maxRecords, messagesTier,
                // packetsTier. Reordering the constructor parameters would silently swap fields.
                60 -> SyncRequest(p.long(1), p.int(2), p.bool(3), p.bool(4))
                // fixed64OrNull lets an absent field 2 come back as a null slotUid, mirroring
                // optFixed64 in body().
                61 -> SyncAck(p.long(1), p.fixed64OrNull(2))
                else -> Unknown(field)
            }
        }
    }
}
