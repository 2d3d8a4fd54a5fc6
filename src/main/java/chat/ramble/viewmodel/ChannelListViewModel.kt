/*
 * Builds the channel rows of every network from the stored conversations, the connected nodes'
 * channel slots, unread counts and last messages, and maps a row's protocol and slot to an
 * optional send tag; the extension forwards to aprsSendTag.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.EnvironmentReading
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.classifyChannel
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.EnvironmentMetricsHistoryRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Channel rows for every network, shared by the home screen and the channel editor.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChannelListViewModel(
    private val networkChannelRepository: NetworkChannelRepository,
    private val channelRepository: ChannelRepository,
    private val networkRepository: NetworkRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val messageRepository: MessageRepository,
    private val nodeManager: NodeManager,
    private val environmentMetricsHistoryRepository: EnvironmentMetricsHistoryRepository,
    private val unitPreferences: UnitPreferences,
) : BaseViewModel() {

    // Stored conversations with their channel and network; rows whose channel or network is
    // gone are dropped.
    private val conversations = combine(
        networkChannelRepository.observeAll(),
        channelRepository.observeAll(),
        networkRepository.observeAll(),
    ) { networkChannels, channels, networks ->
        val channelsById = channels.associateBy { it.id }
        val networksById = networks.associateBy { it.id }
        networkChannels.mapNotNull { nc ->
            val channel = channelsById[nc.channelId] ?: return@mapNotNull null
            val network = networksById[nc.networkId] ?: return@mapNotNull null
            Triple(nc, channel, network)
        }
    }

    // Latest environment reading per telemetry conversation.
    private val telemetry: Flow<Map<String, EnvironmentReading?>> = networkChannelRepository.observeAll()
        .map { rows -> rows.filter { it.mode == ChannelMode.TELEMETRY }.map { it.id }.toSet() }
        .distinctUntilChanged()
        .flatMapLatest { ids -> environmentMetricsHistoryRepository.observeLatestForChannels(ids) }

    /**
     * Every network's channel rows. A row is carried by the connected node of its network that
     * holds the channel in a slot; rows of other networks or without such a slot have no node.
     */
    val unifiedChannels: StateFlow<List<ChannelListItem>> = combine(
        combine(conversations, channelAssignmentRepository.observeAll(), nodeManager.slots, ::Triple),
        messageRepository.observeUnreadCountByChannel(),
        messageRepository.observeLastMessagePreviewByChannel(),
        telemetry,
        unitPreferences.temperatureUnit,
    ) { (rows, assignments, slots), unread, previews, readings, unit ->
        rows.map { (nc, channel, network) ->
            val node = slots.firstOrNull { it.isConnected && it.node?.networkId == nc.networkId }?.node
            val assignment = node?.let { n ->
                assignments.firstOrNull { it.nodeId == n.id && it.channelId == channel.id }
            }
            val isNetworkPublic = channel.name == network.publicChannelName &&
                (channel.psk ?: ByteArray(0)).contentEquals(network.publicChannelPsk ?: ByteArray(0))
            val preview = previews[nc.id]
            ChannelListItem(
                conversationId = nc.id,
                networkId = nc.networkId,
                nodeId = assignment?.nodeId,
                slotIndex = assignment?.slotIndex,
                channel = channel,
                notificationLevel = nc.notificationLevel,
                unreadCount = unread[nc.id] ?: 0,
                mentionUnreadCount = 0,
                lastMessageTimestampMs = preview?.timestampMs,
                preview = preview,
                isNetworkPublic = isNetworkPublic,
                category = classifyChannel(channel, network.protocol, isNetworkPublic),
                isTelemetryChannel = nc.mode == ChannelMode.TELEMETRY,
                isPositionChannel = nc.mode == ChannelMode.POSITION,
                telemetry = readings[nc.id],
                temperatureUnit = unit,
            )
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The rows of one network. */
    fun channelsFlow(networkId: String): Flow<List<ChannelListItem>> =
        ChannelsForNetworkFlow(unifiedChannels, networkId)

    /** Marks the conversation [conversationId] read, or its latest message unread. */
    fun setChannelRead(conversationId: String, read: Boolean) {
        launchQuietly("Set channel read") {
            if (read) messageRepository.markChannelRead(conversationId)
            else messageRepository.markLatestUnread(conversationId, null)
        }
    }

    /** Stores the notification level of the conversation [conversationId]. */
    fun setNotificationLevel(conversationId: String, level: ChannelNotificationLevel) {
        launchQuietly("Set notification level") {
            networkChannelRepository.setNotificationLevel(conversationId, level)
        }
    }
}

/**
 * Optional send tag for the row:
 *  - `ALL` for slot 0 of an APRS network.
 *  - Null otherwise.
 */
val ChannelListItem.sendTag: String?
    get() = aprsSendTag(channel.protocol, slotIndex)

/** Protocol-level core of [sendTag]. */
fun aprsSendTag(
    protocol: NodeProtocol,
    slotIndex: Int?
): String? =
    when {
        protocol != NodeProtocol.APRS -> null
        // A null slot or any nonzero slot falls through to null.
        slotIndex == 0 -> "ALL"

        else -> null
    }
