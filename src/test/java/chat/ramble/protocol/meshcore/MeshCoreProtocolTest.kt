/*
 * Drives MeshCoreProtocol by pushing companion-radio frames into FakeRadio and checking both the
 * frames it sends back and the messages it stores. Repositories are dynamic proxies built by fake,
 * so only the calls a test answers return data, and messageStore keeps messages in a map that
 * assertions read directly. Each test first calls connect, which launches protocol.start on
 * radioScope and replays the handshake replies one at a time. Every receive runs the scheduler, so
 * a frame has been handled before the test checks anything, and retries fire only when a test
 * advances radioScope's virtual clock.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.protocol.Transport
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Drives MeshCoreProtocol through raw companion-radio frames on a stand-in transport. The radio's
 * coroutines run on their own test scheduler, so time only moves when a test advances it.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MeshCoreProtocolTest {
    /**
     * Keys are 32 ascending bytes, so the first six bytes of bobKey (0xB0 to 0xB5) are the prefix
     * checked in the sent DM frame and placed in the received one.
     */
    private val myKey = ByteArray(32) { (0x10 + it).toByte() }
    private val bobKey = ByteArray(32) { (0xB0 + it).toByte() }
    private val bobId = Contact.idFromPublicKey(bobKey)
    private val bobHex = bobId.take(12)
    private val bob = Contact(id = bobId, publicKey = bobKey, hexUserId = bobHex, longName = "Bob", protocol = NodeProtocol.MESHCORE)

    /**
     * This scope is separate from runBlocking, so the protocol's coroutines run only when a test
     * calls runCurrent or advanceTimeBy, and retry timers wait on its virtual clock.
     */
    private val radioScope = TestScope()
    private val radio = FakeRadio()
    private val messages = LinkedHashMap<String, Message>()
    private val recordedPaths = mutableListOf<Pair<PathDirection, TimestampedPath>>()
    private val retryBoard = DmRetryBoard()

    /**
     * Only a few repository calls are answered: findOrCreate builds a channel from its name and
     * secret arguments, getAll returns Bob alone, getPresence gives Bob the outbound path a1, b2,
     * and record appends each observed path with its direction to recordedPaths.
     */
    private val protocol = MeshCoreProtocol(
        nodeId = "node-1",
        transport = radio,
        nodeRepository = fake(),
        channelRepository = fake { name, args ->
            if (name == "findOrCreate") Channel("chan-1", NodeProtocol.MESHCORE, args[1] as String, args[2] as ByteArray) else null
        },
        channelAssignmentRepository = fake { name, _ -> if (name == "getForNode") emptyList<ChannelAssignment>() else null },
        networkChannelRepository = fake(),
        messageRepository = fake(::messageStore),
        contactRepository = fake { name, _ ->
            when (name) {
                "getAll" -> listOf(bob)
                "getPresence" -> ContactNetworkPresence(bobId, "net-1", outboundPath = listOf("a1", "b2"))
                else -> null
            }
        },
        activityRepository = fake(),
        signalSampleRepository = fake(),
        relaySignalRepository = fake(),
        hopSampleRepository = fake(),
        pathObservationRepository = fake { name, args ->
            if (name == "record") recordedPaths += (args[1] as PathDirection) to (args[2] as TimestampedPath)
            null
        },
        meshCoreRegionRepository = fake { name, _ -> if (name == "getAll") emptyList<String>() else null },
        debugLog = DebugLogManager(),
        isForeground = { false },
        repeatWatch = MeshCoreRepeatWatch(),
        retryBoard = retryBoard,
        dmRetryPolicy = { MeshCoreDmRetryPolicy.STANDARD },
        channelRetryPolicy = { MeshCoreDmRetryPolicy.STANDARD },
        dmRegion = { null },
        liveChannelsEnabled = false,
    )

    /**
     * Cancelling radioScope stops the coroutine running protocol.start, so nothing from one test
     * keeps running into the next.
     */
    @After
    fun tearDown() = radioScope.cancel()

    @Test
    fun dmIsFramedWithItsTextAndAReceivedDmIsStoredWithItsText() = runBlocking {
        connect()
        protocol.sendDirectMessage(bobKey, bobHex, "hello bob", "me", null)

        // CMD_SEND_TXT_MSG: cmd, txtType, attempt, timestamp(4), key prefix(6), text.
        val frame = dmFrames().single()
        // Cmd, txtType, attempt and the 4-byte timestamp fill bytes 0 to 6, so the key prefix is
        // at 7 to 12 and the text starts at 13.
        assertArrayEquals(bobKey.copyOf(6), frame.copyOfRange(7, 13))
        val wireText = frame.copyOfRange(13, frame.size).decodeToString()
        assertEquals("hello bob", wireText)

        // Incoming frame: first byte 16, Bob's 6-byte key prefix, two zero bytes, a little-endian
        // timestamp, then the text; it is stored as a message from bobId.
        radio.receive(byteArrayOf(16, 40, 0, 0) + bobKey.copyOf(6) + byteArrayOf(0, 0) + u32(1_700_000_000) + wireText.encodeToByteArray())
        val received = messages.values.single { !it.isOutgoing }
        assertEquals("hello bob", received.body)
        assertEquals(bobId, received.dmContactId)
    }

    @Test
    fun sentReplyAndAckAreMatchedToTheirDmAndItsPath() = runBlocking {
        connect()
        protocol.onNetworkAssociated("net-1")
        protocol.sendDirectMessage(bobKey, bobHex, "ping", "me", null)
        val id = messages.values.single { it.isOutgoing }.id
        assertEquals(SendState.SENDING, messages.getValue(id).sendState)

        // The reply with first byte 6 carries the 32-bit value 0x1234, and it is the later ack
        // carrying the same value that moves this DM to DELIVERED.
        radio.receive(byteArrayOf(6, 0) + u32(0x1234) + u32(8_000))
        assertEquals(SendState.SENT, messages.getValue(id).sendState)
        // An ack nobody waits for changes nothing.
        radio.receive(byteArrayOf(130.toByte()) + u32(0x9999) + u32(900))
        assertEquals(SendState.SENT, messages.getValue(id).sendState)

        // Delivery records Bob's outbound path from getPresence and removes the DM from the retry
        // board.
        radio.receive(byteArrayOf(130.toByte()) + u32(0x1234) + u32(900))
        assertEquals(SendState.DELIVERED, messages.getValue(id).sendState)
        assertEquals(listOf(PathDirection.OUTBOUND to listOf("a1", "b2")), recordedPaths.map { it.first to it.second.hops })
        assertNull(retryBoard.status.value[id])
    }

    @Test
    fun unansweredDmIsRetriedUpToThePolicyLimitThenFails() = runBlocking {
        connect()
        protocol.sendDirectMessage(bobKey, bobHex, "anyone?", "me", null)
        val id = messages.values.single { it.isOutgoing }.id

        // Five virtual minutes is long enough for every retry to fire and the last one to time
        // out; runCurrent then runs the tasks due at exactly that instant.
        radioScope.advanceTimeBy(5 * 60_000L)
        radioScope.runCurrent()

        // STANDARD allows 2 tries by path and 1 by flood; the attempt byte counts earlier tries.
        assertEquals(listOf(0, 1, 2), dmFrames().map { it[2].toInt() })
        // Once the tries run out, the board keeps an entry of 3 and 3, whereas a delivered DM's
        // entry is removed.
        assertEquals(SendState.FAILED, messages.getValue(id).sendState)
        assertEquals("No acknowledgement", messages.getValue(id).sendError)
        assertEquals(DmRetryStatus(3, 3), retryBoard.status.value[id])
    }

    @Test
    fun aChannelRetryTheLinkRefusesFailsTheMessageAndTheSessionGoesOn() = runBlocking {
        // CHANNEL_INFO for slot 0: name "Public" and a 16-byte secret.
        connect(channelSlot = byteArrayOf(18, 0) + "Public".encodeToByteArray().copyOf(32) + ByteArray(16) { (it + 1).toByte() })
        protocol.onNetworkAssociated("net-1")
        protocol.sendChannelMessage(0, "anyone?", null, null)
        val id = messages.values.single { it.isOutgoing }.id

        // From here every send throws IOException("link lost"), so the channel retry fails and the
        // message takes the exception's text as its sendError.
        radio.refuse = true
        radioScope.advanceTimeBy(20_000L)
        radioScope.runCurrent()

        assertEquals(SendState.FAILED, messages.getValue(id).sendState)
        assertEquals("link lost", messages.getValue(id).sendError)
        // The scope is still active, so the failed send did not cancel the session's coroutines.
        assertTrue(radioScope.isActive)
    }

    // Handshake as a companion radio answers it: device info, self info, time set, an empty
    // contact list, [channelSlot] for its only slot (by default none), auto-add config and an
    // empty message queue.
    private fun connect(channelSlot: ByteArray = byteArrayOf(1, 0)) {
        // runCurrent lets start begin collecting incomingBytes before any reply is emitted,
        // because a shared flow with no subscriber drops what tryEmit offers.
        radioScope.launch { protocol.start(this, 0L) }
        radioScope.runCurrent()
        // Self info is 58 bytes with its first two set to 5 and 1 and myKey copied into bytes 4 to
        // 35, followed by the name "Me".
        val selfInfo = ByteArray(58).also { it[0] = 5; it[1] = 1; myKey.copyInto(it, 4) } + "Me".encodeToByteArray()
        val deviceInfo = ByteArray(82).also { it[0] = 13; it[1] = 7; it[2] = 50; it[3] = 1 }
        // Each receive runs the scheduler, so the protocol has consumed one reply before the next
        // one arrives.
        for (frame in listOf(deviceInfo, selfInfo, byteArrayOf(0), byteArrayOf(4, 0, 0, 0, 0), channelSlot, byteArrayOf(25, 0, 0), byteArrayOf(10))) {
            radio.receive(frame)
        }
    }

    /**
     * radio.sent also holds the handshake commands, so only frames whose first byte is
     * CMD_SEND_TXT_MSG count as DMs.
     */
    private fun dmFrames() = radio.sent.filter { it[0] == MeshCoreFramer.CMD_SEND_TXT_MSG }

    /**
     * Little-endian: u32(0x1234) gives the bytes 34 12 00 00.
     */
    private fun u32(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())

    /**
     * Inserts key the message by its id; updateSendState copies the state from args[1] and the
     * error from args[5], and only for an id already in the map.
     */
    private fun messageStore(name: String, args: List<Any?>): Any? = when (name) {
        "insertAndTrimDm", "insertAndTrimChannel", "insert" -> (args[0] as Message).let { messages[it.id] = it }
        "getById" -> messages[args[0]]
        "updateSendState" -> messages.computeIfPresent(args[0] as String) { _, m ->
            m.copy(sendState = args[1] as SendState, sendError = args[5] as String?)
        }
        "recentForDm", "recentForChannel" -> emptyList<Message>()
        else -> null
    }

    /**
     * Records the frames the protocol sends, in order, and lets tests push frames in; with refuse
     * set, send throws before anything is recorded.
     */
    private inner class FakeRadio : Transport {
        val sent = CopyOnWriteArrayList<ByteArray>()
        var refuse = false
        private val incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
        override suspend fun connect() {}
        override suspend fun disconnect() {}
        override suspend fun send(bytes: ByteArray) {
            if (refuse) throw IOException("link lost")
            sent += bytes
        }
        override val incomingBytes: Flow<ByteArray> = incoming
        override val isConnected: Boolean = true
        override val framesAreSelfDelimited: Boolean = true

        fun receive(frame: ByteArray) {
            incoming.tryEmit(frame)
            radioScope.runCurrent()
        }
    }

    // Repository stand-in: answers the calls a test names and returns nothing for the rest.
    private inline fun <reified T : Any> fake(noinline answer: (String, List<Any?>) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            when {
                // equals, hashCode and toString are answered by identity and type name, methods
                // returning Flow get an empty flow, and every other call goes to answer with its
                // method name and its arguments (an empty list when there are none).
                method.name == "equals" -> proxy === args?.get(0)
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "toString" -> T::class.java.simpleName
                method.returnType == Flow::class.java -> emptyFlow<Any>()
                else -> answer(method.name, args?.toList() ?: emptyList())
            }
        } as T
}
