/*
 * Drives MainActivity through the settings and network screens to test identities. One test
 * creates an identity in the editor, one applies a stored identity to the connected demo node, and
 * one edits the node's TCP host. Each test navigates by clicks and waits with the base class's
 * polling helpers. It then confirms the result through the repositories or the node manager's
 * slots, not only on screen. The first test needs no radio, while the other two connect the demo
 * node first.
 */
package chat.ramble.android.ui.screen

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import chat.ramble.android.MainActivity
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NodeRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The identity library, its editor and node settings, driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class IdentityScreensTest : MainActivityOverDemoRadio<MainActivity>() {
    @get:Rule
    override val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Takes the first emission, which gives a snapshot of the stored identities at the moment of
     * the call.
     */
    private fun storedIdentities() = runBlocking { koin.get<IdentityRepository>().observeAll().first() }

    @Test
    fun newIdentityIsSavedFromTheEditorAndAnEmptyNameIsRefused() {
        waitForNode(hasText("Settings"))
        compose.onNodeWithText("Settings").performClick()
        waitForNode(hasText("Identities"))
        // "Identities" can appear on more than one node, so the first one is clicked.
        compose.onAllNodes(hasText("Identities"))[0].performClick()
        waitForNode(hasContentDescription("New identity"))
        compose.onNodeWithContentDescription("New identity").performClick()
        // The form is seeded once the new identity has loaded.
        waitForNode(hasText("Public identity"))
        // Save stays disabled while the name field is empty.
        compose.onNodeWithText("Save").assertIsNotEnabled()

        // The text fields are picked by position: the first one takes the name and the second one
        // the short name.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Ridge Runner")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("r-r9x!Q")
        compose.onNodeWithText("Save").performClick()
        // The short name typed as "r-r9x!Q" is expected back as "rr9x", so the editor reshapes
        // that input before it saves.
        waitFor("identity saved") {
            storedIdentities().any { it.name == "Ridge Runner" && it.shortName == "rr9x" }
        }
    }

    @Test
    fun identityPickedFromTheNetworkHomeIsAppliedToTheDemoNode() {
        runBlocking {
            // Stored before the node connects, so the identity is already in the library when the
            // picker opens.
            koin.get<IdentityRepository>()
                .upsert(Identity.generate(NodeProtocol.MESHTASTIC, name = "Trail Boss", shortName = "TB"))
        }
        val nodeId = connectDemoNode()
        waitForNode(hasContentDescription("Network actions"))
        compose.onNodeWithContentDescription("Network actions").performClick()
        compose.onNodeWithText("Identities").performClick()
        waitForNode(hasText("Trail Boss"))
        compose.onNodeWithText("Trail Boss").performClick()
        waitForNode(hasText("Apply and reboot"))
        // Applying counts as done once the node's slot reports "Trail Boss" as its long name.
        compose.onNodeWithText("Apply and reboot").performClick()
        waitFor("identity applied") {
            koin.get<NodeManager>().slots.value.any { it.node?.id == nodeId && it.node?.longName == "Trail Boss" }
        }
    }

    @Test
    fun tcpHostEditedInNodeSettingsIsStored() {
        val nodeId = connectDemoNode()
        // first throws if the connected node has no slot, and !! requires the slot to hold a node.
        val name = koin.get<NodeManager>().slots.value.first { it.node?.id == nodeId }.node!!.displayName
        // The home screen's node row opens the node picker, whose settings button opens the node.
        waitForNode(hasText(name))
        // The name can appear more than once, so the first match, the home screen's node row, is
        // clicked.
        compose.onAllNodes(hasText(name))[0].performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForNode(hasText("Host"))
        // The field that holds "demo" is the host that connectDemoNode connected with.
        compose.onNode(hasSetTextAction() and hasText("demo")).performTextReplacement("DEMO")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitFor("host stored") {
            // Only the host changes, so the stored params must equal Tcp("DEMO", 4403) with the
            // port kept.
            runBlocking { koin.get<NodeRepository>().getById(nodeId)?.connectionParams } == ConnectionParams.Tcp("DEMO", 4403)
        }
    }
}
