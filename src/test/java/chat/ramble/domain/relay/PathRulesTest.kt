/*
 * Tests parseMessageTrace and buildCombinedPathFlow. parseMessageTrace reads a trace message body
 * into legs of hop tokens, each with an optional SNR, plus a round-trip time.
 * buildCombinedPathFlow lays inbound, outbound and saved routes into one diagram of nodes, links,
 * routes and columns, folding long routes unless expanded.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TimestampedPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PathRulesTest {
    @Test
    fun traceBodiesParseIntoLegs() {
        val trace = parseMessageTrace("@a1 (5 dB)> @b2 > @c3\n@c3 <(-2 dB) @b2\n2m 5.3s")!!
        // "2m 5.3s" is 2 × 60 000 + 5 300 = 125 300 ms.
        assertEquals(125_300L, trace.roundTripMs)
        assertEquals(listOf("a1", "b2", "c3"), trace.legs[0].nodes.map { it.token })
        // The "(5 dB)" written after a1's arrow attaches to b2, the node that received it, so only
        // the middle entry has an SNR.
        assertEquals(listOf(null, 5f, null), trace.legs[0].nodes.map { it.snrDb })
        // A "<" leg is turned around into transmitter → receiver order.
        assertEquals(listOf("b2", "c3"), trace.legs[1].nodes.map { it.token })
        // The "N hops:" form with bare tokens is read as a hop list rather than as directed legs.
        assertTrue(parseMessageTrace("3 hops: @a @b @c")!!.isHopList)
        // Mixing ">" and "<" in one line, or putting text before the first token, makes the whole
        // body unparseable.
        assertNull(parseMessageTrace("@a > @b < @c"))
        assertNull(parseMessageTrace("hello @a > @b"))
    }

    @Test
    fun combinedFlowSharesHopsAcrossDirectionsAndFoldsLongRoutes() {
        val now = 1_000_000L
        val inbound = listOf(TimestampedPath(listOf("aa", "bb"), now))
        val outbound = listOf(TimestampedPath(listOf("bb", "aa"), now))
        val flow = buildCombinedPathFlow(inbound, outbound, now, expanded = false, protocol = NodeProtocol.MESHCORE)
        // Four columns: the local end, two hop columns and the contact.
        assertEquals(4, flow.columnCount)
        // Both directions run through the same two hop nodes, one link per direction and pair.
        assertEquals(2, flow.nodes.count { it.kind == PathFlowNodeKind.HOP })
        // Each direction runs local → hop → hop → contact, which is three links per direction.
        assertEquals(6, flow.links.size)
        // The outbound path was given as bb, aa but is drawn on the same columns as inbound, so aa
        // sits at column 1 and bb at column 2.
        assertEquals(listOf("hop:1:aa", "hop:2:bb"), flow.routes.first { it.direction == PathDirection.OUTBOUND }.nodeIds)

        val long = listOf(TimestampedPath(listOf("a1", "b2", "c3", "d4", "e5", "f6", "07"), now))
        val folded = buildCombinedPathFlow(long, emptyList(), now, expanded = false, protocol = NodeProtocol.MESHCORE)
        val ellipsis = folded.nodes.single { it.kind == PathFlowNodeKind.ELLIPSIS }
        // Seven hops fold behind one ellipsis node whose label counts the three hops it hides.
        assertEquals("+3", hiddenHopsLabel(ellipsis))
        assertEquals(1, folded.elidedRouteCount)
        val unfolded = buildCombinedPathFlow(long, emptyList(), now, expanded = true, protocol = NodeProtocol.MESHCORE)
        // Unfolded, the seven hops each take a column, plus the local and contact ends: 9.
        assertEquals(9, unfolded.columnCount)
    }

    @Test
    fun anUnheardSavedRouteIsDrawnUnconfirmed() {
        val now = 1_000_000L
        val flow = buildCombinedPathFlow(
            listOf(TimestampedPath(listOf("aa"), now)), emptyList(), now,
            expanded = false, protocol = NodeProtocol.MESHCORE, savedNodeIds = listOf("cc"),
        )
        val saved = flow.routes.single { it.direction == PathDirection.OUTBOUND }
        // A saved route that no heard path confirms is still highlighted but marked unconfirmed.
        assertTrue(saved.highlighted)
        assertEquals(false, saved.confirmed)
        // The saved line runs from the local end through the saved hop to the contact.
        assertEquals(listOf("local", "hop:1:cc", "contact"), flow.savedOutboundLine()!!.nodeIds)
    }
}
