/*
 * Builds the app's root navigation: one NavHost that starts on Main and holds sibling routes for
 * node, network, identity, chat and detail screens, with a debug log peek, a traceroute peek stack
 * and app-wide dialogs layered over it. Chat requests arriving through PendingChatNavigation
 * either select a network and return to Main, or push a chat route directly above Main, and each
 * request is consumed once handled. The selected home pane and the opened channel id are state
 * owned here and passed down to MainScreen. The opened channel id is cleared only after the back
 * stack is back on Main and the 300ms transition has had time to finish.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import chat.ramble.android.ui.component.CrashReportDialog
import chat.ramble.android.ui.component.DebugLogPeek
import chat.ramble.android.ui.component.NetworkBindingDialogs
import chat.ramble.android.ui.component.IdentityConflictDialog
import chat.ramble.android.ui.component.IdentitySaveDialog
import chat.ramble.android.ui.component.PairingRepairDialog
import chat.ramble.android.ui.component.TraceroutePeekStack
import chat.ramble.android.ui.screen.HomePane
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ConversationKeys
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.viewmodel.ContactsTabUiState
import chat.ramble.viewmodel.NetworkHomeViewModel
import chat.ramble.viewmodel.TraceroutePeekStore

import kotlinx.coroutines.delay

import org.koin.compose.koinInject
import org.koin.core.qualifier.named

@Composable
fun AppNavGraph() {
    val navController = rememberNavController()
    val pendingChatNavigation = koinInject<PendingChatNavigation>()
    val viewModel = koinInject<NetworkHomeViewModel>()
    // Resolved by the "infrastructureTab" qualifier, and this same instance is handed to
    // MainScreen on every composition.
    val contactsTabUiState = koinInject<ContactsTabUiState>(named("infrastructureTab"))
    val debugLogManager = koinInject<DebugLogManager>()
    val traceroutePeekStore = koinInject<TraceroutePeekStore>()
    // The debug flag and the peeks use lifecycle-aware collection, so they pause below STARTED.
    // The pending chat below uses plain collectAsState, which keeps collecting whatever the
    // lifecycle state.
    val debugEnabled by debugLogManager.enabled.collectAsStateWithLifecycle()
    val traceroutePeeks by traceroutePeekStore.peeks.collectAsStateWithLifecycle()
    val pendingChat by pendingChatNavigation.pending.collectAsState()

    // Saveable, so the chosen pane survives configuration changes and process recreation. It
    // starts on NETWORK.
    val homePaneState = rememberSaveable { mutableStateOf(HomePane.NETWORK) }
    var homePane by homePaneState

    // Channel opened from a pending chat navigation; cleared once the back stack is back on Main.
    val openChannelIdState = remember { mutableStateOf<String?>(null) }
    var openChannelId by openChannelIdState

    // Deep-link handler. On pending chat navigation:
    // 1. A network home target selects that network and pops back to the main screen
    // 2. Otherwise build the channel or DM route; for a channel, select its network
    //    (derived from the channel id) when known and remember the opened channel
    // 3. Navigate to the chat route on top of the main screen
    LaunchedEffect(pendingChat) {
        // A null value means nothing is pending, and the effect does nothing.
        pendingChat?.let { chat ->
            val networkHomeId = chat.networkHomeId
            // A network home target takes precedence over any channel or DM id carried by the same
            // request.
            if (networkHomeId != null) {
                viewModel.selectNetwork(networkHomeId)
                homePane = HomePane.NETWORK
                // With inclusive = false, every entry above Main is removed and Main itself stays.
                // If Main is not on the stack, nothing is popped.
                navController.popBackStack(Screen.Main.route, inclusive = false)
                pendingChatNavigation.consume()
                // Returning early skips the consume call at the end of the block, which is why
                // consume is called just before this.
                return@LaunchedEffect
            }
            val channelId = chat.channelId
            val dmContactId = chat.dmContactId
            // A channel wins over a DM. For example, channelId "a" together with dmContactId "b"
            // opens the channel route and ignores the DM.
            val route = when {
                channelId != null -> Screen.Chat.channelRoute(channelId)
                dmContactId != null -> Screen.Chat.dmRoute(dmContactId)
                else -> null
            }
            // When neither id is set, no navigation happens, but the request is still consumed
            // below.
            if (route != null) {
                if (channelId != null) {
                    val networkId = ConversationKeys.networkIdOf(channelId)
                    // networkIdOf can return null. In that case the current network selection is
                    // left unchanged, although the pane still switches to NETWORK.
                    if (networkId != null) {
                        viewModel.selectNetwork(networkId)
                    }
                    homePane = HomePane.NETWORK
                    // Passed into MainScreen and kept until the back-stack effect below resets it.
                    openChannelId = channelId
                } else {
                    homePane = HomePane.DMS
                }
                // popUpTo(Main) without inclusive clears anything above Main first, so the result
                // is always Main followed by Chat, however deep the stack was. launchSingleTop
                // reuses a Chat entry already on top instead of stacking a second one.
                navController.navigate(route) {
                    popUpTo(Screen.Main.route)
                    launchSingleTop = true
                }
            }
            // Reached for both a routed request and an empty one, so a request without targets
            // does not stay pending.
            pendingChatNavigation.consume()
        }
    }

    // Once the back stack is back on `Screen.Main`, clear the opened channel id after the
    // chat close animation completes. Keyed on the nav entry so it runs once per back-stack
    // transition, not on every recomposition.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Keyed on the back-stack entry, so the effect reruns only when the top entry changes. If the
    // entry changes again during the delay, the running coroutine is cancelled and the reset is
    // skipped for that pass.
    LaunchedEffect(navBackStackEntry) {
        // Runs only when a channel was opened and the user has returned to Main. Landing on any
        // other route keeps the id.
        if (openChannelId != null && navBackStackEntry?.destination?.route == Screen.Main.route) {
            // If this wait were removed, MainScreen would lose the channel id while the chat
            // screen is still sliding out.
            delay(300)  // Match 300ms chat transition (tween(300) in pane slides)
            openChannelId = null
        }
    }

    // The Box lets the overlays below draw on top of the navigation column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the NavHost all the height the Column has left. Forward navigation
            // slides the new screen in from a full width to the right, while the old one drifts
            // 30% of its width to the left. Pop navigation plays the reverse. For example, on a
            // 1080px-wide screen the outgoing screen moves to -324px. Every transition runs 300ms,
            // the same value the delay above relies on.
            NavHost(
                navController = navController,
                startDestination = Screen.Main.route,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                enterTransition = { slideInHorizontally(animationSpec = tween(300)) { it } + fadeIn(animationSpec = tween(300)) },
                exitTransition = {
                    slideOutHorizontally(
                        animationSpec = tween(300),
                        targetOffsetX = { -it * 3 / 10 }
                    ) + fadeOut(animationSpec = tween(300))
                },
                popEnterTransition = {
                    slideInHorizontally(
                        animationSpec = tween(300),
                        initialOffsetX = { -it * 3 / 10 }
                    ) + fadeIn(animationSpec = tween(300))
                },
                popExitTransition = { slideOutHorizontally(animationSpec = tween(300)) { it } + fadeOut(animationSpec = tween(300)) },
                builder = remember(navController) {
                    NavGraphContent(homePaneState, navController, contactsTabUiState, viewModel, openChannelIdState)
                },
            )
        }
        // The log peek is drawn only while debug logging is enabled. It is anchored bottom-end
        // above whatever screen is showing.
        if (debugEnabled) {
            DebugLogPeek(
                modifier = Modifier.align(Alignment.BottomEnd)
            )
        }
        // A tap first reports the peek to the store, then navigates. Trace contact ids that parse
        // as an UnknownRepeaterRef open the unknown-repeater screen, and all others open contact
        // detail. Either way, the peek's activity id is passed as the auto-traceroute id.
        // launchSingleTop avoids stacking a duplicate entry when the same destination is already
        // on top.
        TraceroutePeekStack(
            items = traceroutePeeks,
            onOpen = { peek ->
                traceroutePeekStore.open(peek)
                val unknownRef = UnknownRepeaterRef.fromTraceContactId(peek.contact.id)
                val route = unknownRef?.let {
                    // Used only when fromTraceContactId returned a reference. Otherwise the elvis
                    // branch builds the contact detail route.
                    Screen.UnknownRepeater.createRoute(it, peek.activityId)
                } ?: Screen.ContactDetail.createRoute(peek.contact.id, autoTracerouteId = peek.activityId)
                navController.navigate(route) { launchSingleTop = true }
            },
            onClear = { traceroutePeekStore.clear() },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 64.dp),
        )
    }

    // These dialogs are composed after the Box on every pass, regardless of the current
    // destination.
    NetworkBindingDialogs()
    IdentitySaveDialog()
    IdentityConflictDialog()
    PairingRepairDialog()
    CrashReportDialog()
}

/**
 * The NavHost's routes, each opening its screen through the route's wrapper. The MutableState
 * holders are the ones AppNavGraph keeps, so MainScreenRoute's writes reach its state.
 */
internal fun navGraphBuilderContent(
    homePane: MutableState<HomePane>,
    navController: NavHostController,
    infrastructureTab: ContactsTabUiState,
    networkHomeVm: NetworkHomeViewModel,
    openChannelId: MutableState<String?>,
    navGraphBuilder: NavGraphBuilder,
) {
    val addNode = AddNodeDestination(navController)
    val multiNode = MultiNodeDestination(navController)
    val networkMap = NetworkMapDestination(navController)
    val settings = SettingsDestination(navController)
    val nodeSettings = NodeSettingsDestination(navController)
    val identities = IdentitiesDestination(navController)
    val identityEdit = IdentityEditDestination(navController)
    val chat = ChatRoute(navController)
    val messageDetail = MessageDetailRoute(navController)
    val activityDetail = ActivityDetailRoute(navController)
    val contactDetail = ContactDetailDestination(navController)
    val unknownRepeater = UnknownRepeaterDestination(navController)
    with(navGraphBuilder) {
        // Main is the only destination that receives the shared state. Every other screen
        // gets just the NavController.
        composable(Screen.Main.route) {
            MainScreenRoute(homePane, navController, infrastructureTab, networkHomeVm, openChannelId)
        }
        // Both arguments are nullable with a null default, so this route can be opened
        // with or without them.
        composable(
            route = Screen.AddNode.route,
            arguments = listOf(
                navArgument("networkId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("protocol") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            with(addNode) { invoke(it) }
        }
        // networkId and deviceId are both optional in the same way.
        composable(
            route = Screen.MultiNode.route,
            arguments = listOf(
                navArgument("networkId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("deviceId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            with(multiNode) { invoke(it) }
        }
        composable(Screen.NetworkMap.route) {
            networkMap(this, it)
        }
        composable(Screen.Settings.route) {
            settings(this, it)
        }
        // protocol is not nullable and has no default, so every route to this screen must
        // supply it.
        composable(
            route = Screen.Networks.route,
            arguments = listOf(navArgument("protocol") { type = NavType.StringType })
        ) {
            NetworkProtocolRoute(it, navController)
        }
        // networkId is required here.
        composable(
            route = Screen.NetworkChannels.route,
            arguments = listOf(navArgument("networkId") { type = NavType.StringType })
        ) {
            NetworkChannelsRoute(it, navController)
        }
        // nodeId is required, while focus is optional.
        composable(
            route = Screen.NodeSettings.route,
            arguments = listOf(
                navArgument("nodeId") { type = NavType.StringType },
                navArgument("focus") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            with(nodeSettings) { invoke(it) }
        }
        // Both nodeId and protocol are optional.
        composable(
            route = Screen.Identities.route,
            arguments = listOf(
                navArgument("nodeId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("protocol") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            with(identities) { invoke(it) }
        }
        // With identityId left null, the route can be opened without an existing identity
        // id.
        composable(
            route = Screen.IdentityEdit.route,
            arguments = listOf(
                navArgument("identityId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("protocol") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            with(identityEdit) { invoke(it) }
        }
        // All five arguments are optional strings, and the flags are also passed as
        // strings. The route built in the effect above fills only channelId or
        // dmContactId.
        composable(
            route = Screen.Chat.route,
            arguments = listOf(
                navArgument("channelId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("dmContactId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("autoTraceroute") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("autoTracerouteHop") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("autoPing") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            chat.Content(this, it)
        }
        // messageId is required.
        composable(
            route = Screen.MessageDetail.route,
            arguments = listOf(navArgument("messageId") { type = NavType.StringType })
        ) {
            messageDetail.Content(this, it)
        }
        // activityId is required.
        composable(
            route = Screen.ActivityDetail.route,
            arguments = listOf(navArgument("activityId") { type = NavType.StringType })
        ) {
            activityDetail.Content(this, it)
        }
        // contactId is required. fromNodes and autoTracerouteId are optional and are
        // filled only by callers that have them, such as the peek tap below.
        composable(
            route = Screen.ContactDetail.route,
            arguments = listOf(
                navArgument("contactId") { type = NavType.StringType },
                navArgument("fromNodes") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("autoTracerouteId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            with(contactDetail) { invoke(it) }
        }
        // networkId and prefix are both required path values, and autoTracerouteId is
        // optional.
        composable(
            route = Screen.UnknownRepeater.route,
            arguments = listOf(
                navArgument("networkId") { type = NavType.StringType },
                navArgument("prefix") { type = NavType.StringType },
                navArgument("autoTracerouteId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            with(unknownRepeater) { invoke(it) }
        }
    }
}
