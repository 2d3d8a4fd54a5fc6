/*
 * Drives AprsProtocol with a Transport that records each sent byte array and an AprsStore that
 * keeps messages and send states in memory, with a fixed clock and the station K1ABC. Sent bytes
 * are unwrapped with KissDecoder and decoded as AX.25 to check addresses and the info field.
 * Incoming traffic is built the other way, Ax25Frame.outgoing then encode then Kiss.encode then
 * decode, and handed to handleKissFrame. The last two tests cover the TNC2 text round trip and
 * position parsing without a protocol.
 */
package chat.ramble.protocol.aprs

import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.model.SendState
import chat.ramble.protocol.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AprsProtocolTest {
    /**
     * Nothing ever arrives on incomingBytes, so received frames reach the protocol only through
     * handleKissFrame calls.
     */
    private class WireTransport : Transport {
        val sent = mutableListOf<ByteArray>()
        override suspend fun connect() {}
        override suspend fun disconnect() {}
        override suspend fun send(bytes: ByteArray) { sent += bytes }
        override val incomingBytes: Flow<ByteArray> = emptyFlow()
        override val isConnected: Boolean = true
    }

    /**
     * nextMessageId always returns "1", which is why the ack tests answer with "1". ensureChannel
     * returns "conv-" plus the slot, and unneeded hooks do nothing.
     */
    private class MemoryStore : AprsStore {
        val channelMessages = mutableListOf<Message>()
        val directMessages = mutableListOf<Message>()
        val states = mutableMapOf<String, SendState>()
        override suspend fun nextMessageId(identityId: String) = "1"
        override suspend fun networkIdOf(nodeId: String): String? = null
        override suspend fun ensureChannel(nodeId: String, networkId: String, slot: Int, name: String, mode: ChannelMode?) = "conv-$slot"
        override suspend fun hashtagChannels(nodeId: String, networkId: String) = emptyList<AprsHashtagChannel>()
        override suspend fun getContact(contactId: String): Contact? = null
        override suspend fun upsertContact(contact: Contact) {}
        override suspend fun updateStatus(contactId: String, text: String, nowMs: Long) {}
        override suspend fun updateLastSeen(contactId: String, networkId: String, nodeId: String, nowMs: Long, hops: Int?) {}
        override suspend fun updateInboundPath(contactId: String, networkId: String, path: List<String>, nowMs: Long) {}
        override suspend fun getMessage(messageId: String): Message? = null
        override suspend fun insertDirectMessage(message: Message, contactId: String) { directMessages += message }
        override suspend fun insertChannelMessage(message: Message, conversationKey: String) { channelMessages += message }
        override suspend fun recentDirectMessages(contactId: String, limit: Int) = emptyList<Message>()
        override suspend fun recentChannelMessages(conversationKey: String, limit: Int) = emptyList<Message>()
        override suspend fun addReaction(reaction: Reaction) {}
        override suspend fun updateSendState(messageId: String, state: SendState, atMs: Long?, error: String?) { states[messageId] = state }
        override suspend fun updateReplyAndBody(messageId: String, replyToId: String?, body: String?) {}
    }

    private val transport = WireTransport()
    private val store = MemoryStore()
    private val me = AprsTxStation("id-1", Ax25Address("K1ABC"))

    /**
     * The station lambda is given to AprsProtocol; passing null models a network with no APRS
     * identity.
     */
    private fun protocol(station: AprsTxStation? = me) =
        AprsProtocol("n1", transport, DebugLogManager(), store, { station }, clock = { 1_000L })

    /**
     * feed returns the frames found in the bytes, and callers use single() to assert there is
     * exactly one.
     */
    private fun kissFrames(bytes: ByteArray) = KissDecoder().feed(bytes)

    @Test
    fun directMessageGoesOutAsKissWrappedAx25AndAnAckDecodesTheSameWay() = runBlocking {
        // The callsign is given in lower case; the frame and the contact id below use "W2XYZ".
        val rowId = protocol().sendDirectMessage("w2xyz", "hello", AprsPath.DIRECT).getOrThrow()

        val frame = Ax25Frame.decode(kissFrames(transport.sent.single()).single().payload)!!
        assertEquals("K1ABC", frame.source.text)
        assertEquals("APZRMB", frame.destination.call)
        // The info field carries message id "1" from the store.
        assertArrayEquals(AprsEncoder.message("W2XYZ", "hello", "1"), frame.info)
        assertEquals(SendState.SENT, store.states[rowId])
        assertEquals(Contact.aprsId("W2XYZ"), store.directMessages.single().dmContactId)

        val ack = Ax25Frame.outgoing(Ax25Address("W2XYZ"), "APRS", emptyList(), AprsEncoder.ack("K1ABC", "1"))
        val back = Ax25Frame.decode(kissFrames(Kiss.encode(ack.encode())).single().payload)!!
        assertEquals("W2XYZ", back.source.text)
        // In the ack, the addressee is padded with spaces to nine characters before ":ack" and the
        // id.
        assertEquals(":K1ABC    :ack1", back.info.decodeToString())
    }

    @Test
    fun withoutAStationNothingIsSent() = runBlocking {
        val result = protocol(station = null).sendDirectMessage("W2XYZ", "hello", AprsPath.DIRECT)

        // The send fails before anything reaches the transport or the store.
        assertEquals("Set up an APRS identity for this network to send.", result.exceptionOrNull()?.message)
        assertTrue(transport.sent.isEmpty())
        assertTrue(store.directMessages.isEmpty())
    }

    @Test
    fun aRepeatedChannelFrameIsStoredOnce() = runBlocking {
        val aprs = protocol()
        aprs.onNetworkAssociated("net-1")
        // A message addressed to ALL with no message id is taken as a channel message.
        val heard = Ax25Frame.outgoing(Ax25Address("W2XYZ"), "APRS", emptyList(), AprsEncoder.message("ALL", "hello", null))
        val kiss = kissFrames(Kiss.encode(heard.encode())).single()

        aprs.handleKissFrame(kiss)
        // The same frame arrives twice, but only one row may be stored.
        aprs.handleKissFrame(kiss)

        val stored = store.channelMessages.single()
        // "conv-0" comes from MemoryStore.ensureChannel for slot 0.
        assertEquals("conv-0", stored.channelId)
        assertEquals("hello", stored.body)
        assertEquals(Contact.aprsId("W2XYZ"), stored.fromContactId)
    }

    @Test
    fun anIncomingAckSettlesThePendingDirectMessage() = runBlocking {
        val aprs = protocol()
        // start gets its own Job so that cancelling at the end stops whatever start launched.
        val scope = CoroutineScope(Job())
        aprs.start(scope)
        val rowId = aprs.sendDirectMessage("W2XYZ", "hello", AprsPath.DIRECT).getOrThrow()
        assertEquals(SendState.SENT, store.states[rowId])

        val ack = Ax25Frame.outgoing(Ax25Address("W2XYZ"), "APRS", emptyList(), AprsEncoder.ack("K1ABC", "1"))
        // The ack names K1ABC and id "1", matching the message just sent.
        aprs.handleKissFrame(kissFrames(Kiss.encode(ack.encode())).single())

        assertEquals(SendState.DELIVERED, store.states[rowId])
        scope.cancel()
    }

    @Test
    fun aChannelReplySendsItsReferenceAsARambleFrameThatParsesBack() = runBlocking {
        val aprs = protocol()
        aprs.onNetworkAssociated("net-1")
        // The reply id is passed as it stands; only its W2XYZ and 7 parts are expected back in the
        // frame's reference.
        aprs.sendChannelMessage(0, "hi", AprsPath.DIRECT, replyId = "n1:aprs:W2XYZ>ALL:7:500").getOrThrow()

        // The last sent frame is the channel reply, and it must parse as a user-defined packet.
        val packet = AprsParser.parse(Ax25Frame.decode(kissFrames(transport.sent.last()).single().payload)!!) as AprsPacket.UserDefined
        assertEquals(RambleFrame.Extension("1", RambleFrame.Ref("W2XYZ", "7"), null), RambleFrame.parse(packet))
    }

    @Test
    fun payloadBytesThatAreNoValidUtf8SurviveTheTnc2TextRoundTrip() {
        // An encoded surrogate (ED A0 80) and an overlong "/" (E0 80 AF) amid plain text.
        val info = byteArrayOf(0x3E, 0xED.toByte(), 0xA0.toByte(), 0x80.toByte(), 0x20, 0xE0.toByte(), 0x80.toByte(), 0xAF.toByte())
        val frame = Ax25Frame.outgoing(Ax25Address("W2XYZ"), "APRS", emptyList(), info)

        // Going to TNC2 text and back must return these non-UTF-8 bytes unchanged, byte for byte.
        assertArrayEquals(info, Ax25Frame.fromTnc2(frame.toTnc2())!!.info)
    }

    @Test
    fun aPositionReportParsesToItsCoordinatesCourseSpeedAndAltitude() {
        // 4903.50N is 49 + 3.50/60 = 49.058333 and 07201.75W is −(72 + 1.75/60) = −72.029167.
        // "088/036" gives course 88° and speed 36 knots, and A=001234 is 1 234 ft.
        val report = "=4903.50N/07201.75W>088/036/A=001234 on the road".encodeToByteArray()

        val packet = AprsParser.parse("APRS", report) as AprsPacket.Position

        val position = packet.position
        assertEquals(49.058333, position.latitude, 1e-6)
        assertEquals(-72.029167, position.longitude, 1e-6)
        assertEquals(88, position.courseDeg)
        assertEquals(36.0, position.speedKnots!!, 0.0)
        // The altitude comes in feet and is stored in metres, at 0.3048 m per foot.
        assertEquals(1234 * 0.3048, position.altitudeM!!, 1e-9)
        // The comment is whatever text follows the altitude field, without its leading space.
        assertEquals("on the road", packet.comment)
        assertNull(packet.weather)
    }
}
