/*
 * Builds the shared Koin module that wires the app's object graph: one SQLDelight database, a
 * repository per domain interface on top of it, preference holders, trackers, connection managers
 * and view models. Most entries are `single`, so each is built once per container and every
 * consumer gets that same instance. This shared state is what lets AppResetter act on the very
 * trackers, stores and view models that NodeManager and the screens hold. `factory` entries build
 * a new object per request, and those with a lambda parameter list take caller values, passed
 * through parametersOf, in order. Every get() resolves by the parameter's type only when its
 * definition first runs, so an unregistered type fails at that moment rather than when the module
 * loads.
 */
package chat.ramble.di

import chat.ramble.connection.AppResetter
import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.IdentityReconciler
import chat.ramble.connection.NetworkBindingStore
import chat.ramble.connection.NodeManager
import chat.ramble.connection.PhonePositionPublisher
import chat.ramble.connection.multinode.MultiNodeManager
import chat.ramble.db.RambleDatabase
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.preferences.AffordanceHints
import chat.ramble.domain.preferences.ExperimentalPreferences
import chat.ramble.domain.preferences.LicensedPreferences
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.relay.MessageLinkOpener
import chat.ramble.domain.relay.MessageLinkResolver
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.AppResetRepository
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.AprsDigipeaterRepository
import chat.ramble.domain.repository.AprsRawPacketRepository
import chat.ramble.domain.repository.AprsStationRepository
import chat.ramble.domain.repository.BackupRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactLinkRepository
import chat.ramble.domain.repository.ContactPinRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.DeliveryOutcomeRepository
import chat.ramble.domain.repository.DeviceMetricsHistoryRepository
import chat.ramble.domain.repository.EnvironmentMetricsHistoryRepository
import chat.ramble.domain.repository.HopSampleRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.MeshBeaconRepository
import chat.ramble.domain.repository.MeshCoreRegionRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.MultiNodeDeviceRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.domain.repository.PositionHistoryRepository
import chat.ramble.domain.repository.RadioQualityRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.domain.repository.SignalSampleRepository
import chat.ramble.domain.repository.WaypointRepository
import chat.ramble.notification.ActiveChatTracker
import chat.ramble.notification.AppForegroundTracker
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.notification.ReactionSender
import chat.ramble.persistence.DatabaseDriverFactory
import chat.ramble.persistence.MigrationFinalizer
import chat.ramble.persistence.SqlDelightActivityRepository
import chat.ramble.persistence.SqlDelightAppResetRepository
import chat.ramble.persistence.SqlDelightAppStateRepository
import chat.ramble.persistence.SqlDelightAprsDigipeaterRepository
import chat.ramble.persistence.SqlDelightAprsRawPacketRepository
import chat.ramble.persistence.SqlDelightAprsStationRepository
import chat.ramble.persistence.SqlDelightBackupRepository
import chat.ramble.persistence.SqlDelightChannelAssignmentRepository
import chat.ramble.persistence.SqlDelightChannelRepository
import chat.ramble.persistence.SqlDelightContactLinkRepository
import chat.ramble.persistence.SqlDelightContactPinRepository
import chat.ramble.persistence.SqlDelightContactRepository
import chat.ramble.persistence.SqlDelightDeliveryOutcomeRepository
import chat.ramble.persistence.SqlDelightDeviceMetricsHistoryRepository
import chat.ramble.persistence.SqlDelightEnvironmentMetricsHistoryRepository
import chat.ramble.persistence.SqlDelightHopSampleRepository
import chat.ramble.persistence.SqlDelightIdentityRepository
import chat.ramble.persistence.SqlDelightMeshBeaconRepository
import chat.ramble.persistence.SqlDelightMeshCoreRegionRepository
import chat.ramble.persistence.SqlDelightMessageRepository
import chat.ramble.persistence.SqlDelightMultiNodeDeviceRepository
import chat.ramble.persistence.SqlDelightNetworkChannelRepository
import chat.ramble.persistence.SqlDelightNetworkRepository
import chat.ramble.persistence.SqlDelightNodeRepository
import chat.ramble.persistence.SqlDelightPathObservationRepository
import chat.ramble.persistence.SqlDelightPositionHistoryRepository
import chat.ramble.persistence.SqlDelightRadioQualityRepository
import chat.ramble.persistence.SqlDelightRelaySignalRepository
import chat.ramble.persistence.SqlDelightSignalSampleRepository
import chat.ramble.persistence.SqlDelightWaypointRepository
import chat.ramble.viewmodel.ActiveSelectionStore
import chat.ramble.viewmodel.ActivityDetailViewModel
import chat.ramble.viewmodel.AddContactViewModel
import chat.ramble.viewmodel.AdvancedConfigEditorViewModel
import chat.ramble.viewmodel.AprsIdentityEditViewModel
import chat.ramble.viewmodel.AprsNewMessageViewModel
import chat.ramble.viewmodel.ChannelEditorViewModel
import chat.ramble.viewmodel.ChannelListViewModel
import chat.ramble.viewmodel.ChatViewModel
import chat.ramble.viewmodel.ContactDetailViewModel
import chat.ramble.viewmodel.ContactLinksViewModel
import chat.ramble.viewmodel.ContactListViewModel
import chat.ramble.viewmodel.ContactsTabCategory
import chat.ramble.viewmodel.ContactsTabUiState
import chat.ramble.viewmodel.IdentityEditViewModel
import chat.ramble.viewmodel.IdentityListViewModel
import chat.ramble.viewmodel.IdentitySaveViewModel
import chat.ramble.viewmodel.MeshBeaconViewModel
import chat.ramble.viewmodel.MessageDetailViewModel
import chat.ramble.viewmodel.MultiNodeViewModel
import chat.ramble.viewmodel.NetworkBindingViewModel
import chat.ramble.viewmodel.NetworkHomeViewModel
import chat.ramble.viewmodel.NetworkListViewModel
import chat.ramble.viewmodel.NetworkMapViewModel
import chat.ramble.viewmodel.NetworkTestViewModel
import chat.ramble.viewmodel.NodeListViewModel
import chat.ramble.viewmodel.NodeSettingsViewModel
import chat.ramble.viewmodel.PacketFeedViewModel
import chat.ramble.viewmodel.PairingRepairViewModel
import chat.ramble.viewmodel.RailViewModel
import chat.ramble.viewmodel.RelayHistoryViewModel
import chat.ramble.viewmodel.SettingsViewModel
import chat.ramble.viewmodel.TraceroutePeekStore
import chat.ramble.viewmodel.UnknownRepeaterViewModel
import chat.ramble.viewmodel.UnreadPeekViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Shared Koin module of repositories, managers and view models.
 */
val sharedModule: Module = module {

    // Application-lifetime CoroutineScope on the default dispatcher with a supervisor job
    single { CoroutineScope(Dispatchers.Default + SupervisorJob()) }

    // Created once, so driver creation runs a single time and every SqlDelight repository below
    // receives this same database through its get(); the driver factory is itself resolved from
    // the container.
    single { RambleDatabase(get<DatabaseDriverFactory>().createDriver()) }
    // Each single<Interface> binds a domain interface to its SqlDelight implementation, so a
    // request for the interface type gets the implementation, while a request for the concrete
    // SqlDelight class matches none of these definitions.
    single<NodeRepository> { SqlDelightNodeRepository(get()) }
    single<NetworkRepository> { SqlDelightNetworkRepository(get()) }
    single<BackupRepository> { SqlDelightBackupRepository(get()) }
    single<AppResetRepository> { SqlDelightAppResetRepository(get()) }
    single<IdentityRepository> { SqlDelightIdentityRepository(get()) }
    single<ContactPinRepository> { SqlDelightContactPinRepository(get()) }
    single<ChannelRepository> { SqlDelightChannelRepository(get()) }
    single<ChannelAssignmentRepository> { SqlDelightChannelAssignmentRepository(get()) }
    single<NetworkChannelRepository> { SqlDelightNetworkChannelRepository(get()) }
    single<MessageRepository> { SqlDelightMessageRepository(get()) }
    // Unlike its neighbours this implementation takes two constructor arguments, each resolved
    // from the container by its own parameter type.
    single<ContactRepository> { SqlDelightContactRepository(get(), get()) }
    single<ContactLinkRepository> { SqlDelightContactLinkRepository(get()) }
    single<ActivityRepository> { SqlDelightActivityRepository(get()) }
    single<PositionHistoryRepository> { SqlDelightPositionHistoryRepository(get()) }
    single<DeviceMetricsHistoryRepository> { SqlDelightDeviceMetricsHistoryRepository(get()) }
    single<EnvironmentMetricsHistoryRepository> { SqlDelightEnvironmentMetricsHistoryRepository(get()) }
    single<SignalSampleRepository> { SqlDelightSignalSampleRepository(get()) }
    single<HopSampleRepository> { SqlDelightHopSampleRepository(get()) }
    single<PathObservationRepository> { SqlDelightPathObservationRepository(get()) }
    single<RelaySignalRepository> { SqlDelightRelaySignalRepository(get()) }
    single<RadioQualityRepository> { SqlDelightRadioQualityRepository(get()) }
    single<DeliveryOutcomeRepository> { SqlDelightDeliveryOutcomeRepository(get()) }
    single<AppStateRepository> { SqlDelightAppStateRepository(get()) }
    single<WaypointRepository> { SqlDelightWaypointRepository(get()) }
    single<AprsDigipeaterRepository> { SqlDelightAprsDigipeaterRepository(get()) }
    single<AprsRawPacketRepository> { SqlDelightAprsRawPacketRepository(get()) }
    single<MeshCoreRegionRepository> { SqlDelightMeshCoreRegionRepository(get()) }
    single<MeshBeaconRepository> { SqlDelightMeshBeaconRepository(get()) }
    single<MultiNodeDeviceRepository> { SqlDelightMultiNodeDeviceRepository(get()) }

    // Has no dependencies; as a single, the one log manager is shared by NodeManager and
    // AppResetter.
    single { DebugLogManager() }

    single { IdentityReconciler(get(), get()) }

    // Takes no injected dependencies; because it is a single, the store handed to NodeManager is
    // the same object AppResetter receives.
    single { NetworkBindingStore() }

    // Six positional get() calls, each typed by the constructor parameter in its slot, so
    // reordering that constructor's parameters needs no change here as long as each type stays
    // registered.
    single {
        MigrationFinalizer(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    single { UnitPreferences(get()) }
    single { LicensedPreferences(get()) }
    // Takes three container-resolved arguments, unlike the other preference holders beside it,
    // which take one.
    single { ExperimentalPreferences(get(), get(), get()) }
    single { AffordanceHints(get()) }
    // Declared apart from the other repositories; placement has no effect, because singles are
    // built lazily on first request.
    single<AprsStationRepository> { SqlDelightAprsStationRepository(get()) }
    // Built from five container-resolved arguments; NodeManager receives this same instance as
    // aprsIdentities.
    single { AprsIdentities(get(), get(), get(), get(), get()) }


    // These three trackers take no arguments. As singles, the same instances reach NodeManager and
    // AppResetter, so anything a reset does to them is seen by NodeManager.
    single { ActiveChatTracker() }
    single { AppForegroundTracker() }
    single { PendingChatNavigation() }
    // Needs five dependencies; like every single here, it is constructed only when first
    // requested.
    single { ReactionSender(get(), get(), get(), get(), get()) }
    single { PhonePositionPublisher(get(), get(), get()) }

    // Named arguments tie each dependency to its parameter explicitly, so adding or reordering
    // constructor parameters cannot shift values between slots. multiNodeManager refers to the
    // definition below, which works because Koin resolves it only when NodeManager is first built.
    single<NodeManager> {
        NodeManager(
            aprsRawPacketRepository = get(),
            aprsDigipeaterRepository = get(),
            waypointRepository = get(),
            nodeRepository = get(),
            networkRepository = get(),
            channelRepository = get(),
            channelAssignmentRepository = get(),
            networkChannelRepository = get(),
            messageRepository = get(),
            contactRepository = get(),
            activityRepository = get(),
            positionHistoryRepository = get(),
            locationProvider = get(),
            deviceMetricsHistoryRepository = get(),
            environmentMetricsHistoryRepository = get(),
            signalSampleRepository = get(),
            relaySignalRepository = get(),
            hopSampleRepository = get(),
            pathObservationRepository = get(),
            radioQualityRepository = get(),
            meshCoreRegionRepository = get(),
            identityRepository = get(),
            aprsIdentities = get(),
            appStateRepository = get(),
            identityReconciler = get(),
            networkBindingStore = get(),
            meshBeaconRepository = get(),
            scope = get(),
            debugLog = get(),
            notificationManager = get(),
            activeChatTracker = get(),
            appForegroundTracker = get(),
            migrationFinalizer = get(),
            multiNodeManager = get(),
        )
    }

    // Mixes injected arguments with a fixed string literal in the seventh position. Since these
    // arguments are positional, inserting a constructor parameter before that slot would move the
    // literal onto a different parameter, and the compiler would catch this only if the types no
    // longer match.
    single {
        MultiNodeManager(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            "00f12ac6",
            get(),
            get(),
        )
    }

    // One selection store for the whole app, so every view model that injects it reads and writes
    // the same selection state.
    single {
        ActiveSelectionStore(
            get(),
            get(),
            get(),
            get(),
        )
    }

    // View models declared as single outlive any screen. The state they hold persists across
    // navigation and is shared by every screen that injects them; this one is also handed to
    // AppResetter below.
    single { NodeListViewModel(get(), get(), get()) }
    // createdAtStart makes Koin build this instance, and with it its three dependencies, when the
    // container starts rather than on first request, so its initialisation runs even if no screen
    // ever injects it.
    single(createdAtStart = true) { NetworkBindingViewModel(get(), get(), get()) }
    single { IdentitySaveViewModel(get(), get()) }
    // Also created eagerly at container start, which in turn forces construction of its one
    // dependency at that point.
    single(createdAtStart = true) { PairingRepairViewModel(get()) }
    single { ChannelListViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
    single { RailViewModel(get(), get(), get(), get(), get(), get(), get()) }
    single { UnreadPeekViewModel(get(), get(), get()) }
    // A single, so the peek state kept here is the same instance AppResetter receives.
    single { TraceroutePeekStore(get()) }
    single { MeshBeaconViewModel(get(), get(), get()) }
    // Twelve positional dependencies, each inferred from the matching constructor parameter's
    // type.
    single { NetworkHomeViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }

    single { ContactListViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
    single { AprsNewMessageViewModel(get(), get(), get(), get()) }
    // factory: every injection gets a fresh instance, so no state carries over between uses of the
    // screen.
    factory { AddContactViewModel(get()) }
    factory { NetworkMapViewModel(get(), get(), get(), get(), get(), get()) }
    // One contacts tab state per category, told apart by qualifier.
    single(named("contactsTab")) { ContactsTabUiState(ContactsTabCategory.CHAT, get()) }
    // AppResetter requests both qualifiers explicitly; a request for this type with no qualifier
    // matches neither definition.
    single(named("infrastructureTab")) { ContactsTabUiState(ContactsTabCategory.INFRASTRUCTURE, get()) }
    // Fresh per-chat instance.
    factory { (channelId: String, dmContactId: String) ->
        ChatViewModel(
            channelId,
            dmContactId,
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    // Shared link resolver; MessageLinkOpener below and any other consumer get this one instance.
    single {
        MessageLinkResolver(
            get(),
            get(),
            get(),
            get(),
        )
    }
    // Two dependencies, resolved when the opener is first requested.
    single { MessageLinkOpener(get(), get()) }
    // messageId is taken from the first value in the caller's parametersOf; if that value is
    // absent or not a String, resolution fails instead of building the view model.
    factory { (messageId: String) ->
        MessageDetailViewModel(
            messageId,
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    // Per-activity instance keyed by the caller-supplied activityId, with three shared
    // dependencies resolved from the container.
    factory { (activityId: String) ->
        ActivityDetailViewModel(
            activityId,
            get(),
            get(),
            get(),
        )
    }

    // factory without parameters, so each request builds a new multi-node view model over the
    // shared singletons, such as MultiNodeManager.
    factory { MultiNodeViewModel(get(), get(), get(), get(), get(), get(), get()) }

    // nodeId is the only caller-supplied value; the other ten arguments come from the
    // container.
    factory { (nodeId: String) ->
        NodeSettingsViewModel(
            nodeId,
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    // Two String parameters bound by position: parametersOf("net1", "ab12") gives networkId
    // "net1" and prefix "ab12". If a caller swaps them, the types still match, so nothing
    // fails and the values are silently exchanged.
    factory { (networkId: String, prefix: String) ->
        UnknownRepeaterViewModel(
            networkId,
            prefix,
            get(),
            get(),
            get(),
        )
    }
    // Eighteen container dependencies plus the contact id; as a factory, each contact screen
    // gets its own instance.
    factory { (contactId: String) ->
        ContactDetailViewModel(
            contactId,
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    // Fresh per request, keyed by the caller's contactId.
    factory { (contactId: String) -> ContactLinksViewModel(contactId, get(), get(), get(), get()) }
    // nodeId is caller-supplied, and one shared dependency completes the view model.
    factory { (nodeId: String) -> AdvancedConfigEditorViewModel(nodeId, get()) }
    // Each nodeId gets its own test view model, since factory never reuses instances.
    factory { (nodeId: String) -> NetworkTestViewModel(nodeId, get(), get(), get()) }
    // Named arguments make the two ContactsTabUiState slots explicit: each is fetched by its own
    // qualifier. Every other argument resolves to the app-wide single, so a reset touches the same
    // instances the rest of the app is using.
    single {
        AppResetter(
            nodeManager = get(),
            appResetRepository = get(),
            nodeListViewModel = get(),
            networkBindingStore = get(),
            traceroutePeekStore = get(),
            meshBeaconViewModel = get(),
            contactsTabUiState = get(named("contactsTab")),
            infrastructureTabUiState = get(named("infrastructureTab")),
            activeChatTracker = get(),
            pendingChatNavigation = get(),
            phonePositionPublisher = get(),
            debugLog = get(),
            notificationManager = get(),
        )
    }
    // Settings state is a single, so it survives leaving and reopening the settings screen.
    single { SettingsViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    // networkId comes first from parametersOf, followed by eight container dependencies.
    factory { (networkId: String) -> ChannelEditorViewModel(networkId, get(), get(), get(), get(), get(), get(), get(), get()) }
    // A NodeProtocol value must be passed as the sole parameter; passing a String or nothing fails
    // resolution.
    factory { (protocol: NodeProtocol) -> NetworkListViewModel(protocol, get(), get()) }
    // Parameters bind by position and their types differ, so parametersOf(nodeId, protocol)
    // works, while the reversed order fails type matching when the definition runs.
    factory { (targetNodeId: String, protocolFilter: NodeProtocol) -> IdentityListViewModel(targetNodeId, protocolFilter, get(), get(), get(), get()) }
    // Fresh editor per identityId, with one container dependency.
    factory { (identityId: String) -> AprsIdentityEditViewModel(identityId, get()) }
    // Same ordering rule as above: the identityId String comes first, then the NodeProtocol.
    factory { (identityId: String, networkProtocol: NodeProtocol) -> IdentityEditViewModel(identityId, networkProtocol, get()) }
    // networkId and protocol come from the caller in that order; the eight remaining arguments are
    // container singles.
    factory { (networkId: String, protocol: NodeProtocol) -> RelayHistoryViewModel(networkId, protocol, get(), get(), get(), get(), get(), get(), get(), get()) }
    // A new feed view model for each networkId request.
    factory { (networkId: String) -> PacketFeedViewModel(networkId, get()) }
}
