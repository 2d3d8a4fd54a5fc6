package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.ChatViewModel.ShortNameHintDecision
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The short-name forwarding hint's decision, which the chat view model stores and shows, and the DM route it picks. */
class ChatViewModelRulesTest {
    private val self = "ab12" to "Base Camp"

    private fun msg(id: String, body: String, outgoing: Boolean = false) =
        Message(id, "nc:net:ch", null, "node", "c1", outgoing, body, timestampMs = id.toLong())

    @Test
    fun hintClaimsAPlainShortNameMentionOnceAndNeverAfterDismissal() = runBlocking {
        val messages = listOf(
            msg("1", "hello all"),
            msg("2", "ab12 are you there"),
            msg("3", "@ab12 hi"),
            msg("4", "ab12 copy", outgoing = true),
        )
        val cursor = Ref.ObjectRef<String?>()

        // Only the incoming mention that does not already address us counts.
        assertEquals(ShortNameHintDecision.Claim("2"), shortNameHintDecision(null, messages, cursor, "ab12", self))
        // Messages already scanned are not claimed again.
        assertEquals(ShortNameHintDecision.Nothing, shortNameHintDecision(null, messages, cursor, "ab12", self))
        assertEquals(ShortNameHintDecision.Done, shortNameHintDecision("1", messages, Ref.ObjectRef(), "ab12", self))
    }

    @Test
    fun dmRouteTakesOnlyANodeOfTheContactsNetwork() {
        fun slot(index: Int, nodeId: String, networkId: String) = ConnectionSlot(
            index,
            Node(nodeId, NodeProtocol.MESHTASTIC, ConnectionType.TCP, nodeId, nodeId,
                connectionParams = ConnectionParams.Tcp("demo", 4403), slotIndex = index, networkId = networkId),
        )
        // The contact was last heard through n2, which has since moved to network b.
        val presence = ContactNetworkPresence("c1", networkId = "a", lastNodeId = "n2")

        val candidates = contactRouteCandidates(listOf(presence), listOf(slot(0, "n1", "a"), slot(1, "n2", "b")))

        assertEquals(listOf("a" to "n1"), candidates.map { it.networkId to it.nodeId })
    }
}
