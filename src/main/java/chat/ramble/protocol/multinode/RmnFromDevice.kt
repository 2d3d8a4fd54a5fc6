/*
 * Represents each device-to-host message as one case of a sealed class, and converts that case to
 * and from its encoded body. Each case's constructor argument is its oneof field number. body()
 * writes only the payload into an rmnProto builder, usually by calling the wrapped type's write.
 * The companion's readBody does the reverse: it picks the case from a field number the caller
 * supplies separately and parses the bytes. Numbers it does not recognise become Unknown, which
 * keeps the number but writes an empty body.
 */
package chat.ramble.protocol.multinode

/** Device → host messages. oneof body { Result result = 1; DeviceInfo = 10;
 * Capabilities = 11; SlotList = 12; Slot = 13; SlotAdded = 14; DeviceStatus = 15;
 * SlotStatus = 16; Busy = 18; SessionEnded = 19; DeviceConfig = 20; SendStatus = 30;
 * TraceResult = 31; PathResult = 32; DiscoverResult = 33; ContactUpdate = 40;
 * RxPacket = 50; CachedRecord = 51; SyncBatchEnd = 52 }
 */
sealed class RmnFromDevice(val field: Int) {
    data class Result(val result: RmnResult) : RmnFromDevice(1)
    data class DeviceInfo(val info: RmnDeviceInfo) : RmnFromDevice(10)
    data class Capabilities(val caps: RmnCapabilities) : RmnFromDevice(11)
    /**
     * Encoded as one nested field 1 per slot, so an empty list produces an empty body and reads
     * back as an empty list.
     */
    data class SlotList(val slots: List<RmnSlot>) : RmnFromDevice(12)
    data class Slot(val slot: RmnSlot) : RmnFromDevice(13)
    /**
     * Unlike Slot, which writes the slot's fields directly, this case wraps the slot in nested
     * field 1, and readBody unwraps it the same way.
     */
    data class SlotAdded(val slot: RmnSlot) : RmnFromDevice(14)
    data class DeviceStatus(val status: RmnDeviceStatus) : RmnFromDevice(15)
    data class SlotStatus(val status: RmnSlotStatus) : RmnFromDevice(16)
    /**
     * Written inline as strings in fields 1 and 2 and a uint in field 3, since no wrapper type
     * exists for this case.
     */
    data class Busy(val transport: String, val clientName: String, val sinceUnixMs: Long) : RmnFromDevice(18)
    /** Field 1 = reason enum (0 taken_over, 1 rebooting, 2 factory_reset).
     * An unknown value falls back to taken_over. */
    data class SessionEnded(val reason: Reason) : RmnFromDevice(19) {
        enum class Reason(val wire: Int) { TAKEN_OVER(0), REBOOTING(1), FACTORY_RESET(2) }
    }
    data class DeviceConfig(val config: RmnDeviceConfig) : RmnFromDevice(20)
    data class SendStatus(val status: RmnSendStatus) : RmnFromDevice(30)
    data class TraceResult(val result: RmnTraceResult) : RmnFromDevice(31)
    data class PathResult(val result: RmnPathResult) : RmnFromDevice(32)
    data class DiscoverResult(val result: RmnDiscoverResult) : RmnFromDevice(33)
    data class ContactUpdate(val update: RmnContactUpdate) : RmnFromDevice(40)
    data class RxPacket(val packet: RmnRxPacket) : RmnFromDevice(50)
    data class CachedRecord(val record: RmnCachedRecord) : RmnFromDevice(51)
    data class SyncBatchEnd(val end: RmnSyncBatchEnd) : RmnFromDevice(52)
    /** A forward-compatible unknown oneof field. */
    data class Unknown(val unknownField: Int) : RmnFromDevice(unknownField)

    /**
     * The field number is not part of the returned bytes, so whatever frames them must record
     * field separately for readBody.
     */
    fun body(): ByteArray = rmnProto {
        when (val v = this@RmnFromDevice) {
            is Result -> v.result.write(this)
            is DeviceInfo -> v.info.write(this)
            is Capabilities -> v.caps.write(this)
            is SlotList -> for (s in v.slots) message(1) { s.write(this) }
            is Slot -> v.slot.write(this)
            is SlotAdded -> message(1) { v.slot.write(this) }
            is DeviceStatus -> v.status.write(this)
            is SlotStatus -> v.status.write(this)
            is Busy -> { string(1, v.transport); string(2, v.clientName); uint(3, v.sinceUnixMs) }
            is SessionEnded -> uint(1, v.reason.wire)
            is DeviceConfig -> v.config.write(this)
            is SendStatus -> v.status.write(this)
            is TraceResult -> v.result.write(this)
            is PathResult -> v.result.write(this)
            is DiscoverResult -> v.result.write(this)
            is ContactUpdate -> v.update.write(this)
            is RxPacket -> v.packet.write(this)
            is CachedRecord -> v.record.write(this)
            is SyncBatchEnd -> v.end.write(this)
            is Unknown -> {}
        }
    }

    companion object {
        /**
         * Each branch must mirror the matching branch of body(); changing the encoding on one side
         * alone breaks the round trip.
         */
        fun readBody(field: Int, b: ByteArray): RmnFromDevice = when (field) {
            1 -> Result(RmnResult.read(b))
            10 -> DeviceInfo(RmnDeviceInfo.read(b))
            11 -> Capabilities(RmnCapabilities.read(b))
            12 -> SlotList(buildList {
                // Reads tags until next() returns a negative value, keeps the nested slots in
                // field 1 and skips every other field, so extra fields do not stop parsing.
                RmnReader(b).let { r -> while (true) {
                    val t = r.next(); if (t < 0) break
                    if (t == 1) add(RmnSlot.read(r.bytes())) else r.skip()
                } }
            })
            13 -> Slot(RmnSlot.read(b))
            14 -> SlotAdded(RmnSlot.read(Fields(b).bytes(1)))
            15 -> DeviceStatus(RmnDeviceStatus.read(b))
            16 -> SlotStatus(RmnSlotStatus.read(b))
            18 -> Fields(b).let { Busy(it.str(1), it.str(2), it.long(3)) }
            // The wire value of field 1 is matched against each enum entry; for example, 1 yields
            // REBOOTING.
            19 -> SessionEnded(SessionEnded.Reason.entries.firstOrNull {
                it.wire == Fields(b).int(1)
            } ?: SessionEnded.Reason.TAKEN_OVER)
            20 -> DeviceConfig(RmnDeviceConfig.read(b))
            30 -> SendStatus(RmnSendStatus.read(b))
            31 -> TraceResult(RmnTraceResult.read(b))
            32 -> PathResult(RmnPathResult.read(b))
            33 -> DiscoverResult(RmnDiscoverResult.read(b))
            40 -> ContactUpdate(RmnContactUpdate.read(b))
            50 -> RxPacket(RmnRxPacket.read(b))
            51 -> CachedRecord(RmnCachedRecord.read(b))
            52 -> SyncBatchEnd(RmnSyncBatchEnd.read(b))
            else -> Unknown(field)
        }
    }
}
