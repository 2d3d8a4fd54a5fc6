package chat.ramble.android.ui.component

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import chat.ramble.android.ui.screen.HomePane
import chat.ramble.android.ui.screen.MainLooperDrain
import chat.ramble.di.androidModule
import chat.ramble.di.sharedModule
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.protocol.ContactShareLink
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.compose.KoinContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home screen's rail, DM pane and add-contact sheet over the app's own Koin graph and database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomePanesTest {
    @get:Rule(order = -2)
    val drainMainLooper = MainLooperDrain()

    @get:Rule
    val compose = createComposeRule()

    private lateinit var koin: Koin

    @Before
    fun setUp() {
        koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(sharedModule, androidModule)
        }.koin
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun railShowsStoredNetworksAndSwitchesPanes() {
        runBlocking {
            val networks = koin.get<NetworkRepository>()
            networks.upsert(Network(id = "n1", protocol = NodeProtocol.MESHTASTIC, name = "Hikers", createdAtMs = 1L))
            networks.upsert(Network(id = "n2", protocol = NodeProtocol.MESHCORE, name = "Valley", createdAtMs = 2L))
        }
        var pane by mutableStateOf(HomePane.CONTACTS)
        var picked: String? = null
        // KoinContext hands Compose this test's Koin, not the one the first test in the process started.
        compose.setContent {
            KoinContext(koin) {
                NetworkRail(
                    selected = pane,
                    onSelectNetwork = { picked = it; pane = HomePane.NETWORK },
                    onOpenNetwork = {},
                    onOpenFullNetworks = {},
                    onSelectDms = { pane = HomePane.DMS },
                    onSelectContacts = { pane = HomePane.CONTACTS },
                    onSelectNodes = { pane = HomePane.NODES },
                    onOpenSettings = {},
                )
            }
        }

        waitFor(hasContentDescription("HIKE"))
        compose.onNodeWithContentDescription("VALL").assertExists()

        compose.onNodeWithText("DMs").performClick()
        assertEquals(HomePane.DMS, pane)
        compose.onNodeWithContentDescription("VALL").performClick()
        assertEquals("n2", picked)
        assertEquals(HomePane.NETWORK, pane)
    }

    @Test
    fun dmListShowsUnreadCountAndOpensTheConversation() {
        runBlocking {
            koin.get<ContactRepository>().upsert(
                Contact(id = "c1", hexUserId = "a1b2c3d4", longName = "Ridge Walker", protocol = NodeProtocol.MESHTASTIC),
            )
            val messages = koin.get<MessageRepository>()
            for (i in 1..3) {
                messages.insert(
                    Message(id = "m$i", channelId = null, dmContactId = "c1", nodeId = "node1", fromContactId = "c1",
                        isOutgoing = false, body = "hello $i", timestampMs = 1_000L * i),
                )
            }
        }
        var opened: String? = null
        compose.setContent { KoinContext(koin) { DmListPanel(onOpenChat = { opened = it }, selectionMode = false) } }

        waitFor(hasText("Ridge Walker"))
        waitFor(hasText("3"))
        compose.onNodeWithText("Ridge Walker").performClick()
        assertEquals("c1", opened)
    }

    @Test
    fun pastedShareLinkAddsTheContactAndAMalformedOneShowsTheError() {
        val link = ContactShareLink.forContact(
            Contact(id = "x", hexUserId = "a1b2c3d4", longName = "Trail Cam", shortName = "TC",
                role = ContactRole.CLIENT, protocol = NodeProtocol.MESHTASTIC),
        )!!
        var created: Contact? = null
        compose.setContent { KoinContext(koin) { AddContactSheet(onDismiss = {}, onCreated = { created = it }) } }

        compose.onNode(hasSetTextAction()).performTextInput("https://example.org/nothing-here")
        compose.onNodeWithText("Add").performClick()
        waitFor(hasText("That isn't a Meshtastic, MeshCore or aprs.fi contact link."))
        assertNull(created)

        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(link)
        compose.onNodeWithText("Add").performClick()
        compose.waitUntil(10_000) { created != null }

        val stored = runBlocking { koin.get<ContactRepository>().getById(created!!.id) }
        assertEquals("Trail Cam", stored?.longName)
        assertEquals("a1b2c3d4", stored?.hexUserId)
    }
}
