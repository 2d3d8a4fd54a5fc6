/*
 * Stand-in for a multi-node radio device, which this machine lacks. It listens on 127.0.0.1 and
 * answers RMN, framed as TcpTransport.Framing.RMN frames it (RmnFrame), through the app's own RMN
 * codec. Its state (device config, clock, slots) lives in memory, and each reply is made from what
 * the app sent: the hello, ping and status; device info and capabilities (one LoRa port for
 * Meshtastic and MeshCore); the slot list, validate, add, update, enable, get and remove; get and
 * set of the device config; set time; and, for a slot's traffic, an acknowledged send status and
 * the end of a contacts sync (and of the cache sync each session starts: nothing is cached). Anything
 * else is answered UNSUPPORTED. Start it, after `mvn test-compile`, with
 * `mvn -q exec:java -Dexec.mainClass=chat.ramble.stub.MultiNodeStandInKt -Dexec.args=4410`.
 */
package chat.ramble.stub

import chat.ramble.protocol.multinode.RmnCapabilities
import chat.ramble.protocol.multinode.RmnDeviceConfig
import chat.ramble.protocol.multinode.RmnDeviceInfo
import chat.ramble.protocol.multinode.RmnDeviceStatus
import chat.ramble.protocol.multinode.RmnErrorCode
import chat.ramble.protocol.multinode.RmnFeature
import chat.ramble.protocol.multinode.RmnFrame
import chat.ramble.protocol.multinode.RmnFreqRange
import chat.ramble.protocol.multinode.RmnFromDevice
import chat.ramble.protocol.multinode.RmnFromDeviceCodec
import chat.ramble.protocol.multinode.RmnProtocol
import chat.ramble.protocol.multinode.RmnRadioPort
import chat.ramble.protocol.multinode.RmnRequest
import chat.ramble.protocol.multinode.RmnResult
import chat.ramble.protocol.multinode.RmnSendState
import chat.ramble.protocol.multinode.RmnSendStatus
import chat.ramble.protocol.multinode.RmnSlot
import chat.ramble.protocol.multinode.RmnSlotConfig
import chat.ramble.protocol.multinode.RmnSyncBatchEnd
import chat.ramble.protocol.multinode.RmnToDevice
import chat.ramble.protocol.multinode.RmnValidationIssue
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.random.Random

/** A multi-node device in memory, serving one thread per TCP client on 127.0.0.1:[port]. */
class MultiNodeStandIn(port: Int) : AutoCloseable {
    private val server = ServerSocket(port, 4, InetAddress.getLoopbackAddress())
    private val clients = mutableListOf<Socket>()

    /** The bound port (the given one, or the one picked for port 0). */
    val port: Int get() = server.localPort

    private val deviceId = Random.nextLong() and Long.MAX_VALUE
    private val bootMs = System.currentTimeMillis()
    private var clockOffsetMs = 0L
    private var config = RmnDeviceConfig(name = "Multi-node stand-in")
    private val slots = mutableListOf<RmnSlot>()
    private var seq = 0L

    private val caps = RmnCapabilities(
        maxSlots = 4,
        radioPorts = listOf(
            RmnRadioPort(
                protocols = listOf(RmnProtocol.MESHTASTIC, RmnProtocol.MESHCORE),
                freqRanges = listOf(RmnFreqRange(150_000_000, 960_000_000)),
            ),
        ),
        features = RmnFeature.TCP,
    )

    init {
        thread(isDaemon = true, name = "multi-node stand-in") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                synchronized(clients) { clients += client }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    /** Stops listening and hangs up on every client, as a device switched off would. */
    override fun close() {
        server.close()
        synchronized(clients) { clients.forEach { it.close() } }
    }

    private fun serve(client: Socket) = client.use {
        val decoder = RmnFrame.Decoder()
        val input = client.getInputStream()
        val out = client.getOutputStream()
        val buf = ByteArray(1024)
        while (true) {
            val n = runCatching { input.read(buf) }.getOrDefault(-1)
            if (n < 0) break
            for (body in decoder.feed(buf.copyOf(n))) {
                val request = RmnRequest.decode(body)
                val replies = synchronized(this) { answer(request.reqId, request.msg) }
                synchronized(out) { for (reply in replies) out.send(reply) }
            }
        }
    }

    private fun OutputStream.send(msg: RmnFromDevice) {
        write(RmnFrame.encode(RmnFromDeviceCodec.encode(msg)))
        flush()
    }

    private fun now() = System.currentTimeMillis() + clockOffsetMs

    private fun info() = RmnDeviceInfo(
        deviceId = deviceId, hwModel = "stand-in", fwVersion = "0.1", name = config.name,
        uptimeMs = System.currentTimeMillis() - bootMs,
    )

    private fun status() = RmnDeviceStatus(externalPower = true, uptimeMs = System.currentTimeMillis() - bootMs)

    private fun slot(uid: Long) = slots.firstOrNull { it.slotUid == uid }

    /** The replies to one request: the messages it asks for, then its Result. */
    private fun answer(reqId: Int, msg: RmnToDevice): List<RmnFromDevice> {
        fun done(vararg before: RmnFromDevice, code: RmnErrorCode = RmnErrorCode.OK, packetId: Long = 0, cursor: Long = 0) =
            before.toList() + RmnFromDevice.Result(RmnResult(reqId, code, packetId = packetId, contactsCursor = cursor))
        fun unknownSlot() = done(code = RmnErrorCode.UNKNOWN_SLOT)
        return when (msg) {
            is RmnToDevice.Hello -> done(
                RmnFromDevice.DeviceInfo(info()), RmnFromDevice.Capabilities(caps),
                RmnFromDevice.SlotList(slots.toList()), RmnFromDevice.DeviceStatus(status()),
            )
            RmnToDevice.Ping -> done()
            RmnToDevice.GetStatus -> done(RmnFromDevice.DeviceStatus(status()))
            is RmnToDevice.SetTime -> { clockOffsetMs = msg.unixMs - System.currentTimeMillis(); done() }
            RmnToDevice.GetDeviceConfig -> done(RmnFromDevice.DeviceConfig(config))
            is RmnToDevice.SetDeviceConfig -> { config = msg.config; done(RmnFromDevice.DeviceInfo(info())) }
            is RmnToDevice.ValidateSlotConfig -> refusal(reqId, msg.config, msg.replacingSlotUid) ?: done()
            is RmnToDevice.AddSlot -> refusal(reqId, msg.config, null) ?: run {
                val index = (0 until caps.maxSlots).first { i -> slots.none { it.index == i } }
                val uid = Random.nextLong() and Long.MAX_VALUE
                val added = RmnSlot(
                    slotUid = uid, index = index, enabled = true, config = msg.config,
                    nodeNum = uid and 0xFFFFFFFFL, createdUnixMs = now(),
                )
                slots += added
                done(RmnFromDevice.SlotAdded(added))
            }
            is RmnToDevice.UpdateSlot -> slot(msg.slotUid)?.let { old ->
                // Only the sections the app sent replace the slot's own.
                val c = msg.config
                val updated = old.copy(
                    config = old.config.copy(
                        radio = c.radio ?: old.config.radio, identity = c.identity ?: old.config.identity,
                        behaviour = c.behaviour ?: old.config.behaviour, position = c.position ?: old.config.position,
                        channels = c.channels ?: old.config.channels,
                        watchedHashes = c.watchedHashes ?: old.config.watchedHashes,
                    ),
                )
                slots[slots.indexOf(old)] = updated
                done(RmnFromDevice.Slot(updated))
            } ?: unknownSlot()
            is RmnToDevice.SetSlotEnabled -> slot(msg.slotUid)?.let { old ->
                val updated = old.copy(enabled = msg.enabled)
                slots[slots.indexOf(old)] = updated
                done(RmnFromDevice.Slot(updated))
            } ?: unknownSlot()
            is RmnToDevice.GetSlot -> slot(msg.slotUid)?.let { done(RmnFromDevice.Slot(it)) } ?: unknownSlot()
            is RmnToDevice.RemoveSlot -> slot(msg.slotUid)?.let { slots.remove(it); done() } ?: unknownSlot()
            is RmnToDevice.Send -> slot(msg.slotUid)?.let {
                val packetId = msg.packetId ?: (seq + 1)
                val state = if (msg.wantAck) RmnSendState.ACKED else RmnSendState.TRANSMITTED
                val sent = RmnSendStatus(reqId, msg.slotUid, packetId, state, atUnixMs = now(), seq = ++seq)
                done(packetId = packetId) + RmnFromDevice.SendStatus(sent)
            } ?: unknownSlot()
            // No contacts are heard here, so a sync ends at once, at the cursor the app gave.
            is RmnToDevice.ContactsSync -> slot(msg.slotUid)?.let { done(cursor = msg.since) } ?: unknownSlot()
            is RmnToDevice.SyncRequest -> done(RmnFromDevice.SyncBatchEnd(RmnSyncBatchEnd(lastSeq = seq, more = false)))
            is RmnToDevice.SyncAck -> emptyList()
            else -> done(code = RmnErrorCode.UNSUPPORTED)
        }
    }

    /** The refusal of [config] (null when it fits), as the Result for [reqId] with its issues. */
    private fun refusal(reqId: Int, config: RmnSlotConfig, replacing: Long?): List<RmnFromDevice>? {
        val radio = config.radio
        val others = slots.filter { it.slotUid != replacing }
        val port = caps.radioPorts.first()
        val (code, issue) = when {
            radio == null -> RmnErrorCode.VALIDATION_FAILED to "The slot has no radio settings"
            radio.protocol !in port.protocols -> RmnErrorCode.VALIDATION_FAILED to "The radio does not run ${radio.protocol}"
            port.freqRanges.none { radio.frequencyHz in it.minHz..it.maxHz } ->
                RmnErrorCode.VALIDATION_FAILED to "${radio.frequencyHz} Hz is outside the radio's range"
            radio.spreadingFactor !in port.sfMin..port.sfMax ->
                RmnErrorCode.VALIDATION_FAILED to "SF${radio.spreadingFactor} is outside SF${port.sfMin}-${port.sfMax}"
            others.any { it.config.radio == radio } -> RmnErrorCode.DUPLICATE_NETWORK to "A slot already runs this network"
            others.size >= caps.maxSlots -> RmnErrorCode.NO_FREE_SLOT to "Every slot is in use"
            else -> return null
        }
        val result = RmnResult(reqId, code, issues = listOf(RmnValidationIssue(code.name, "radio", issue)))
        return listOf(RmnFromDevice.Result(result))
    }
}

/** Listens on 127.0.0.1 at the port given (4410 if none) until stopped. */
fun main(args: Array<String>) {
    val standIn = MultiNodeStandIn(args.firstOrNull()?.toInt() ?: 4410)
    println("Multi-node stand-in listening on 127.0.0.1:${standIn.port}")
    Thread.currentThread().join()
}
