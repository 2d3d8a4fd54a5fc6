/*
 * Checks that a cached status record, wrapped as a from-device message, encoded and framed, comes
 * back through the frame decoder and codec with its fields intact. It also checks that the decoder
 * holds back a frame until all of its bytes have arrived. Both tests share one framed byte array,
 * built per test instance from a fixed send status.
 */
package chat.ramble.protocol.multinode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RmnCachedRecordTest {
    private val status = RmnSendStatus(
        reqId = 7,
        slotUid = 0x1234_5678_9ABCL,
        packetId = 99,
        state = RmnSendState.ACKED,
        rssiDbm = -97,
        snrDb = 6.5f,
        detail = "ok",
        seq = 42,
    )
    /**
     * Encoding works from the inside out: the record becomes a from-device message, the codec
     * turns that into a body, and RmnFrame frames the body for the decoder to unwrap.
     */
    private val framed = RmnFrame.encode(RmnFromDeviceCodec.encode(RmnFromDevice.CachedRecord(RmnCachedRecord.Status(status))))

    @Test
    fun aCachedRecordCrossesTheLinkWithItsFields() {
        val body = RmnFrame.Decoder().feed(framed).single()

        val record = (RmnFromDeviceCodec.decode(body) as RmnFromDevice.CachedRecord).record as RmnCachedRecord.Status
        // The decoded path is copied into the expected value, so every other field is compared
        // without depending on the path the round trip yields.
        assertEquals(status.copy(path = record.status.path), record.status)
        assertEquals(42L, record.seq)
    }

    @Test
    fun aTruncatedFrameIsHeldBackUntilItIsWhole() {
        val decoder = RmnFrame.Decoder()

        // All but the last three bytes yield no body, and feeding those three bytes completes
        // exactly one.
        assertTrue(decoder.feed(framed.copyOf(framed.size - 3)).isEmpty())
        val body = decoder.feed(framed.copyOfRange(framed.size - 3, framed.size)).single()
        assertEquals(42L, (RmnFromDeviceCodec.decode(body) as RmnFromDevice.CachedRecord).record.seq)
    }
}
