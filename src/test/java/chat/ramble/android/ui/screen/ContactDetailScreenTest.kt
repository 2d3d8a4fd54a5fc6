package chat.ramble.android.ui.screen

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import chat.ramble.android.MainActivity
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.notification.PendingChatNavigation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A demo contact's detail as the app opens it from the DM, over the demo radio. */
@RunWith(RobolectricTestRunner::class)
class ContactDetailScreenTest : MainActivityOverDemoRadio<MainActivity>() {
    @get:Rule
    override val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun mutingADemoContactFromItsDetailShowsItMuted() {
        connectDemoNode()
        val contactId = runBlocking {
            withTimeout(20_000) {
                val contacts = koin.get<ContactRepository>()
                while (contacts.getByHex("ab01cd02").isEmpty()) delay(50)
                contacts.getByHex("ab01cd02").first().id
            }
        }
        // The DM's overflow menu leads to the contact's detail.
        koin.get<PendingChatNavigation>().request(null, contactId)
        waitForNode(hasContentDescription("More"))
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Contact details").performClick()

        waitForNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Role")))
        val detailList = hasScrollToNodeAction()
        // Retried while the screen settles after the navigation.
        fun scrollTo(matcher: SemanticsMatcher) = waitFor("scrolled to ${matcher.description}") {
            runCatching { compose.onNode(detailList).performScrollToNode(matcher) }.isSuccess
        }
        scrollTo(hasText("Mute contact"))
        compose.onNodeWithText("Mute contact").performClick()

        waitForNode(hasText("Unmute contact"))
        waitFor("mute stored") {
            runBlocking { koin.get<ContactRepository>().getById(contactId)?.isMuted == true }
        }
        scrollTo(hasText("Muted"))
    }
}
