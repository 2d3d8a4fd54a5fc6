package chat.ramble.protocol.meshcore

import chat.ramble.protocol.LiveChannel
import chat.ramble.util.MessageImages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshCoreFrameRulesTest {
    private val secret = ByteArray(16) { (it * 7 + 3).toByte() }

    @Test
    fun channelTextIsEncryptedAndOpensToTheSameText() {
        val payload = MeshCoreGroupCipher.buildGroupTextPayload(secret, "Alice", "hello mesh", 1_700_000_000)
        val live = MeshCoreLiveChannels().apply { channels = listOf(LiveChannel(100, "Test", secret)) }

        val (channel, plain) = live.open(payload)!!

        assertEquals(100, channel.index)
        // GRP_TXT plaintext: timestamp(4) flags(1) then "sender: text".
        assertEquals("Alice: hello mesh", plain.copyOfRange(5, plain.size).decodeToString())
        val other = MeshCoreLiveChannels().apply { channels = listOf(LiveChannel(101, "Other", ByteArray(16) { 9 })) }
        assertNull(other.open(payload))
    }

    @Test
    fun mcoImageDatagramIsShownAsItsImage() {
        // No name tag, MCOimg v3, flags 0x40 (implicit white), a 4x4 square, a solid background.
        val appData = byteArrayOf(0, 0x13, 0x40, 0x0C, 0xC0.toByte())

        val item = MeshCoreChannelData.read(MeshCoreChannelData.DATA_TYPE_MCO_ADVANCED, appData)!!

        assertTrue(item.isImage)
        val image = MessageImages.find(item.text).single().image
        assertEquals(4 to 4, image.width to image.height)
    }

    @Test
    fun tamperedAndTruncatedFramesAreRejected() {
        val payload = MeshCoreGroupCipher.buildGroupTextPayload(secret, "Alice", "hi", 1_700_000_000)
        // Byte 1 is the first MAC byte, so the envelope no longer verifies.
        val tampered = payload.copyOf().also { it[1] = (it[1] + 1).toByte() }
        assertNull(MeshCoreGroupCipher.decryptGroupPayload(secret, tampered))

        assertEquals(MeshCorePacketParser.Event.Unknown, MeshCorePacketParser.parse("n1", ByteArray(0)))
        // A Sent reply needs 10 bytes and a v3 direct message 16.
        assertEquals(MeshCorePacketParser.Event.Unknown, MeshCorePacketParser.parse("n1", byteArrayOf(6, 0, 1, 2)))
        assertEquals(MeshCorePacketParser.Event.Unknown, MeshCorePacketParser.parse("n1", ByteArray(15).also { it[0] = 16 }))
    }
}
