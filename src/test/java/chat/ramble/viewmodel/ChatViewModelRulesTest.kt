package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.viewmodel.ChatViewModel.ShortNameHintDecision
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The short-name forwarding hint's decision, which the chat view model stores and shows. */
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
}
