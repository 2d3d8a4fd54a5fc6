package chat.ramble.android.ui.screen

import kotlinx.coroutines.cancel
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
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
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.viewmodel.NetworkHomeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import java.io.ByteArrayOutputStream

/** The node, network and channel screens, driven from MainActivity over the app's own Koin graph. */
@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest {
    @get:Rule(order = -2)
    val drainMainLooper = MainLooperDrain()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        // The app's NodeManager runs its sessions on its own scope, which outlives Koin: the demo
        // session is ended here so that it cannot reach into the next test's application.
        val nodeManager = GlobalContext.get().get<chat.ramble.connection.NodeManager>()
        runBlocking {
            for (slot in nodeManager.slots.value) slot.node?.let { nodeManager.disconnect(it.id, explicit = true) }
        }
        nodeManager.appScope.cancel()
        stopKoin()
    }

    /**
     * waitUntil advances only Compose's clock: work that the view models resume on the main
     * looper (viewModelScope) runs only when the looper is idled, as a device's would by itself.
     */
    private fun until(timeoutMs: Long, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(matcher: SemanticsMatcher) =
        until(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(matcher: SemanticsMatcher) =
        until(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Adds the in-memory demo radio (Meshtastic over TCP, host "demo") and waits for its link. */
    private fun addDemoNode(): NodeManager {
        waitFor(hasText("Add node"))
        compose.onNodeWithText("Add node").performClick()
        waitFor(hasText("Add Node"))
        compose.onNodeWithText("TCP").performClick()
        field("Host").performTextInput("demo")
        // The form is taller than the test's screen: Connect sits below the fold.
        compose.onNodeWithText("Connect").performScrollTo().performClick()
        val nodeManager = GlobalContext.get().get<NodeManager>()
        until(15_000) { nodeManager.slots.value.any { it.isConnected } }
        return nodeManager
    }

    @Test
    fun addedDemoNodeOverTcpConnects() {
        addDemoNode()
        // The screen went back to the home screen once the node was added.
        waitFor(hasText("Contacts"))
    }

    @Test
    fun identityAppliedInNodeSettingsRenamesTheNode() {
        runBlocking {
            GlobalContext.get().get<IdentityRepository>()
                .upsert(Identity.generate(NodeProtocol.MESHTASTIC, name = "Trail Boss", shortName = "TB"))
        }
        val nodeManager = addDemoNode()
        val node = nodeManager.slots.value.first { it.isConnected }.node!!
        // The home screen's node row opens the node picker, whose settings button opens the node.
        waitFor(hasText(node.displayName))
        compose.onAllNodes(hasText(node.displayName))[0].performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor(hasText("Long name"))
        compose.onNodeWithText("Choose").performScrollTo().performClick()
        waitFor(hasText("Trail Boss"))
        compose.onNodeWithText("Trail Boss").performClick()
        waitFor(hasText("Use Trail Boss"))
        compose.onNodeWithText("Apply").performScrollTo().performClick()
        waitGone(hasText("Use Trail Boss"))
        until(15_000) { nodeManager.slots.value.any { it.node?.longName == "Trail Boss" } }
        waitFor(hasText("Trail Boss"))
    }

    @Test
    fun networkCreatedInNetworksScreenIsListed() {
        waitFor(hasText("Settings"))
        compose.onNodeWithText("Settings").performClick()
        // The home screen, with its rail, has left once its "Contacts" label is gone.
        waitGone(hasText("Contacts"))
        compose.onAllNodes(hasText("Networks"))[0].performClick()
        waitFor(hasText("Meshtastic Networks"))
        compose.onNodeWithContentDescription("Add network").performClick()
        waitFor(hasText("Add Network"))
        field("Name").performTextReplacement("Hikers")
        compose.onNodeWithText("Save").performClick()
        // Once the form has closed, the name can only be the list's row.
        waitGone(hasText("Add Network"))
        waitFor(hasText("Hikers"))
    }

    @Test
    fun backupExportedWhileTheScreenIsRecreatedIsWrittenToThePickedFile() {
        runBlocking {
            GlobalContext.get().get<NetworkRepository>()
                .upsert(Network(id = "n1", protocol = NodeProtocol.MESHCORE, name = "Valley", createdAtMs = 1L))
        }
        waitFor(hasText("Settings"))
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Export backup").performScrollTo().performClick()
        compose.onNodeWithText("Export").performClick()
        var picker: IntentForResult? = null
        until(10_000) {
            picker = shadowOf(compose.activity).nextStartedActivityForResult
            picker?.intent?.action == Intent.ACTION_CREATE_DOCUMENT
        }
        // The device is rotated while the file picker is open; then a file is picked.
        compose.activityRule.scenario.recreate()
        val file = Uri.parse("content://documents/backup.json")
        val written = ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).registerOutputStream(file, written)
        compose.runOnUiThread {
            compose.activity.activityResultRegistry.dispatchResult(picker!!.requestCode, Activity.RESULT_OK, Intent().setData(file))
        }
        until(10_000) { written.toString().contains("Valley") }
    }

    private fun openChannelEditorOfStoredMeshcoreNetwork() {
        runBlocking {
            GlobalContext.get().get<NetworkRepository>()
                .upsert(Network(id = "n1", protocol = NodeProtocol.MESHCORE, name = "Valley", createdAtMs = 1L))
        }
        compose.runOnUiThread { GlobalContext.get().get<NetworkHomeViewModel>().selectNetwork("n1") }
        waitFor(hasText("Valley"))
        compose.onNodeWithContentDescription("Network actions").performClick()
        compose.onNodeWithText("Channels").performClick()
        waitFor(hasText("Valley Channels"))
        compose.onNodeWithContentDescription("Add channel").performClick()
    }

    private fun addHikersChannelInTheEditor() {
        openChannelEditorOfStoredMeshcoreNetwork()
        field("Name").performTextInput("#hikers")
        compose.onNodeWithText("Add").performClick()
        // The dialog closes once the channel is stored; the name is then the list's row.
        waitGone(hasText("Add channel"))
        waitFor(hasText("#hikers"))
    }

    @Test
    fun channelAddedInTheEditorIsListed() = addHikersChannelInTheEditor()

    @Test
    fun channelRenamedInTheEditorKeepsItsNewName() {
        addHikersChannelInTheEditor()
        compose.onNodeWithContentDescription("Edit channels").performClick()
        field("Name").performTextReplacement("#walkers")
        compose.onNodeWithText("Save").performClick()
        // Edit mode ends once the rename is stored; the new name is then the list's row.
        waitGone(hasSetTextAction())
        waitFor(hasText("#walkers"))
        compose.onNodeWithText("#hikers").assertDoesNotExist()
    }

    @Test
    fun channelWithoutANameIsRefused() {
        openChannelEditorOfStoredMeshcoreNetwork()
        compose.onNodeWithText("Add").performClick()
        waitFor(hasText("Channel name is required."))
        compose.onNodeWithText("Add channel").assertExists()
    }
}
