/*
 * Exercises the traceroute peek list functions. addTraceroutePeek starts an in-flight peek,
 * resolveTraceroutePeeks matches trace records for the same contact against it,
 * expireTraceroutePeeks times it out, and UnknownRepeaterRef converts to and from a trace contact
 * id. Several checks use assertSame: when a call has nothing to change, it hands back the very
 * same list.
 */
package chat.ramble.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class TraceroutePeeksTest {
    private val contact = Contact(id = "c1", hexUserId = "a1b2c3d4", protocol = NodeProtocol.MESHCORE)

    private fun peek(startedAtMs: Long = 1_000L) = TraceroutePeekItem(
        id = "p1",
        contact = contact,
        startedAtMs = startedAtMs,
        status = TraceroutePeekStatus.IN_FLIGHT,
        activityId = null,
        placeholderActivityId = null,
    )

    @Test
    fun anAnsweredRecordResolvesThePeekAndOlderOnesDoNot() {
        val list = addTraceroutePeek(emptyList(), peek())
        val older = TraceroutePeekRecord("r0", "c1", timestampMs = 500L, roundTripMs = 800L)
        // The record is stamped at 500 ms, before the peek started at 1 000 ms, so it is ignored
        // even though it carries a round trip.
        assertSame(list, resolveTraceroutePeeks(list, listOf(older), nowMs = 2_000L))

        val sent = TraceroutePeekRecord("r1", "c1", timestampMs = 1_100L, roundTripMs = null)
        // A later record with no round trip yet only links its id to the peek as activityId. The
        // status stays IN_FLIGHT.
        val watching = resolveTraceroutePeeks(list, listOf(sent), nowMs = 2_000L).single()
        assertEquals(TraceroutePeekStatus.IN_FLIGHT, watching.status)
        assertEquals("r1", watching.activityId)

        val answered = sent.copy(roundTripMs = 1_500L)
        // Once the same record has a round trip, the peek succeeds and takes nowMs (3 000) as its
        // resolve time.
        val done = resolveTraceroutePeeks(listOf(watching), listOf(answered), nowMs = 3_000L).single()
        assertEquals(TraceroutePeekStatus.SUCCEEDED, done.status)
        assertEquals(1_500L, done.roundTripMs)
        assertEquals(3_000L, done.resolvedAtMs)
    }

    @Test
    fun expiryTimesOutOnlyAfterTheTimeout() {
        val list = listOf(peek(startedAtMs = 10_000L))
        // One millisecond before start plus timeout, nothing changes. At exactly start plus
        // timeout the peek expires, so the boundary counts as expired.
        assertSame(list, expireTraceroutePeeks(list, 10_000L + TRACEROUTE_PEEK_TIMEOUT_MS - 1))
        val expired = expireTraceroutePeeks(list, 10_000L + TRACEROUTE_PEEK_TIMEOUT_MS).single()
        assertEquals(TraceroutePeekStatus.TIMED_OUT, expired.status)
    }

    @Test
    fun unknownRepeaterTraceIdsRoundTrip() {
        val ref = UnknownRepeaterRef("net:1", "A3F1")
        val contact = ref.traceContact()!!
        // The hex id is lower-cased on the way into the contact, so "A3F1" comes back as "a3f1".
        assertEquals(UnknownRepeaterRef("net:1", "a3f1"), UnknownRepeaterRef.fromTraceContactId(contact.id))
        assertEquals("a3f1", contact.hexUserId)
        // A two-character hex id yields no trace contact, and an id of another form parses to
        // null.
        assertNull(UnknownRepeaterRef("net:1", "a3").traceContact())
        assertNull(UnknownRepeaterRef.fromTraceContactId("mc:synth:a3f1"))
    }
}
