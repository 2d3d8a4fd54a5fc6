/*
 * Drives MainActivity over the demo radio to a demo contact's detail screen, which it reaches
 * either from the DM overflow menu or from the Contacts pane. The tests there check muting,
 * favorites, ping, traceroute and pinning in channels. Each test first connects the demo node
 * through the base class and then navigates with semantics matchers. It polls with waitFor and
 * waitForNode because the radio and the database answer on their own threads. Scrolling inside the
 * detail goes through scrollTo, which retries until the scroll container can reach its target.
 * Stored results are checked through repositories taken from Koin, as well as on screen.
 */
package chat.ramble.android.ui.screen

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import chat.ramble.android.MainActivity
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.PendingChatNavigation
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A demo contact's detail as the app opens it from the DM or the Contacts pane, over the demo radio. */
@RunWith(RobolectricTestRunner::class)
class ContactDetailScreenTest : MainActivityOverDemoRadio<MainActivity>() {
    /**
     * No dispatcher is passed here, so the rule's default effect dispatcher is used.
     */
    @get:Rule
    override val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun mutingADemoContactFromItsDetailShowsItMuted() {
        // Demo contacts appear only after the node connects, so the contact is looked up by its
        // hex id rather than created.
        connectDemoNode()
        val contactId = runBlocking {
            withTimeout(20_000) {
                val contacts = koin.get<ContactRepository>()
                // Polls every 50 ms; if the contact never shows up, withTimeout throws after 20 s.
                while (contacts.getByHex("ab01cd02").isEmpty()) delay(50)
                contacts.getByHex("ab01cd02").first().id
            }
        }
        // The DM's overflow menu leads to the contact's detail.
        koin.get<PendingChatNavigation>().request(null, contactId)
        // The overflow button only exists once the DM screen has opened for this contact.
        waitForNode(hasContentDescription("More"))
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Contact details").performClick()

        // The detail counts as loaded once a scrollable container holds the "Role" row, which
        // rules out any other scrollable on screen.
        waitForNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Role")))
        scrollTo(hasText("Mute contact"))
        compose.onNodeWithText("Mute contact").performClick()

        // Both the flipped label and the stored isMuted flag are checked, so the test covers the
        // UI and the repository.
        waitForNode(hasText("Unmute contact"))
        waitFor("mute stored") {
            runBlocking { koin.get<ContactRepository>().getById(contactId)?.isMuted == true }
        }
        // Passes only if a "Muted" marker can be scrolled into reach within the detail.
        scrollTo(hasText("Muted"))
    }

    /** Opens Alfa's detail from the Contacts pane, as a user would. */
    private fun openAlfaFromContacts(): String {
        val nodeId = connectDemoNode()
        waitForNode(hasText("Contacts"))
        // The text "Contacts" can match more than one node, so the first match is clicked.
        compose.onAllNodesWithText("Contacts").onFirst().performClick()
        waitForNode(hasText("Alfa Station"))
        compose.onNodeWithText("Alfa Station").performClick()
        waitForNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Role")))
        return nodeId
    }

    // Retried while the screen settles after the navigation.
    private fun scrollTo(matcher: SemanticsMatcher) = waitFor("scrolled to ${matcher.description}") {
        // performScrollToNode throws while no scrollable node exists or the target is absent, and
        // runCatching turns that into false so that waitFor tries again.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }

    @Test
    fun favoriteSetInDetailIsKeptByTheFavoritesFilter() {
        openAlfaFromContacts()
        compose.onNodeWithContentDescription("Add to favorites").performClick()
        waitForNode(hasContentDescription("Remove from favorites"))
        // Back returns to the Contacts list, where the favorites filter is shown.
        compose.onNodeWithContentDescription("Back").performClick()

        waitForNode(hasContentDescription("Show favorites only"))
        compose.onNodeWithContentDescription("Show favorites only").performClick()
        // Bravo Base disappearing shows the filter has been applied, and Alfa then has to remain.
        waitFor("only the favorite listed") {
            compose.onAllNodesWithText("Bravo Base").fetchSemanticsNodes().isEmpty()
        }
        compose.onNodeWithText("Alfa Station").assertExists()
    }

    @Test
    fun pingFromDetailShowsItsAnswerInTheDmChat() {
        openAlfaFromContacts()
        compose.onNodeWithText("Ping").performClick()

        // The chat's ping row, once the answer has replaced its pending mark with the round trip.
        val answered = SemanticsMatcher("the ping row's round trip") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("Ping Alfa Station: \\d+ ms").matches(it.text) }
        }
        // Matches a row such as "Ping Alfa Station: 42 ms", which only appears once the answer has
        // arrived.
        waitForNode(answered)
        compose.onNode(answered).performClick()
        // Clicking the answered row opens its detail, which is expected to show "Received".
        waitForNode(hasText("Received"))
    }

    @Test
    fun tracerouteOpenedFromItsPeekStaysClosedWhenTheNextOneArrives() {
        openAlfaFromContacts()
        // Substring matching lets more text follow "Answered" in the description.
        val answered = hasContentDescription("Traceroute to Alfa Station, Answered", substring = true)
        val details = hasText("Traceroute Details")
        scrollTo(hasText("Trace"))
        compose.onNodeWithText("Trace").performClick()
        waitForNode(answered)
        compose.onNode(answered).performClick()
        waitForNode(details)
        // Restricting the match to a dialog keeps any other "Close" on screen from matching.
        compose.onNode(hasText("Close") and hasAnyAncestor(isDialog())).performClick()

        scrollTo(hasText("Traceroutes"))
        compose.onNodeWithText("Traceroutes").performClick()
        scrollTo(hasText("Trace"))
        compose.onNodeWithText("Trace").performClick()
        // Time passes as on a device, so the list's debounced read takes in the second answer.
        waitFor("both traceroutes answered in the list") {
            // Each poll moves the main looper's clock forward 100 ms, so delayed work on it
            // actually runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Exactly two rows with " ms" means both traceroute answers are listed.
            compose.onAllNodes(hasText(" ms", substring = true)).fetchSemanticsNodes().size == 2
        }
        // The second answer must not reopen the details dialog that was closed earlier.
        compose.onNode(details).assertDoesNotExist()
    }

    @Test
    fun pinSavedInDetailShowsItsCardInTheChosenChannel() {
        val nodeId = openAlfaFromContacts()
        scrollTo(hasText("Pin in channels"))
        compose.onNodeWithText("Pin in channels").performClick()
        // onNode below needs exactly one match, so the dialog must hold a single toggle: the demo
        // network's one channel.
        waitForNode(isToggleable() and hasAnyAncestor(isDialog()))
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Save").performClick()

        // The demo network's one channel, opened as a notification opens it.
        val key = runBlocking {
            // The double !! requires that the connected node already belongs to a network.
            val networkId = koin.get<NodeRepository>().getById(nodeId)!!.networkId!!
            // single() fails unless the network has exactly one channel conversation.
            koin.get<NetworkChannelRepository>().observeForNetwork(networkId).first().single().id
        }
        koin.get<PendingChatNavigation>().request(key, null)
        // Matches by the click action's label, since the pinned card is identified there rather
        // than by its text.
        waitForNode(SemanticsMatcher("pinned Alfa") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Show pinned Alfa Station" })
    }
}
