/*
 * Clears all app state in one call: it stops position publishing and scanning, disconnects every
 * node in the NodeManager slots, wipes persisted data, and then resets in-memory stores, view
 * models, chat tracking, the debug log and notifications. Node ids are collected from the current
 * slots list before any removal, so removing nodes does not disturb the iteration. Persisted data
 * is wiped only after nodes are disconnected.
 */
package chat.ramble.connection

import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.repository.AppResetRepository
import chat.ramble.notification.ActiveChatTracker
import chat.ramble.notification.NotificationManager
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.viewmodel.ContactsTabUiState
import chat.ramble.viewmodel.MeshBeaconViewModel
import chat.ramble.viewmodel.NodeListViewModel
import chat.ramble.viewmodel.TraceroutePeekStore

/**
 * Keeps no state of its own. It only calls reset operations on injected collaborators, and the
 * contacts and infrastructure tabs are two separate ContactsTabUiState instances that are each
 * reset.
 */
class AppResetter(
    private val nodeManager:            NodeManager,
    private val appResetRepository:     AppResetRepository,
    private val nodeListViewModel:      NodeListViewModel,
    private val networkBindingStore:    NetworkBindingStore,
    private val traceroutePeekStore:    TraceroutePeekStore,
    private val meshBeaconViewModel:    MeshBeaconViewModel,
    private val contactsTabUiState:     ContactsTabUiState,
    private val infrastructureTabUiState: ContactsTabUiState,
    private val activeChatTracker:      ActiveChatTracker,
    private val pendingChatNavigation:  PendingChatNavigation,
    private val phonePositionPublisher: PhonePositionPublisher,
    private val debugLog:               DebugLogManager,
    private val notificationManager:    NotificationManager,
) {
    /**
     * Wipes everything the app has stored both on-disk and in-memory,
     * disconnecting nodes first.
     */
    suspend fun resetAll() {
        // Stop position publishing and scanning.
        phonePositionPublisher.stop()
        nodeListViewModel.stopScanning()
        nodeListViewModel.stopNearbyScan()

        // Disconnect every active node.
        nodeManager.slots.value.mapNotNull { it.node?.id }.forEach { nodeId ->
            nodeManager.removeNode(nodeId)
        }

        // Delete all persisted data.
        appResetRepository.wipeAllData()

        // In-memory state.
        networkBindingStore.clear()
        traceroutePeekStore.clear()
        meshBeaconViewModel.clearInMemoryState()
        contactsTabUiState.reset()
        infrastructureTabUiState.reset()
        // Passing null for both arguments leaves no chat marked as active.
        activeChatTracker.setActiveChat(null, null)
        pendingChatNavigation.consume()

        // Debug log.
        debugLog.clear()
        // Logging is disabled right after the log is cleared, so it stays empty until enabled
        // again.
        debugLog.setEnabled(false)

        // Notifications still visible.
        notificationManager.cancelAllNotifications()
    }
}
