/*
 * Exposes the saved networks for one protocol and saves, deletes or clears them through the
 * repository and node manager. The networks list is a StateFlow fed by the repository, starting
 * empty and kept alive five seconds after the last subscriber leaves. Saving checks APRS input at
 * once, then in a viewModelScope coroutine loads any existing row, builds the new row, sets its
 * keep-separate flag and upserts it. The other two actions each launch a single call.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for the network list and management screens.
 * Provides CRUD operations over saved networks for one protocol.
 */
class NetworkListViewModel(
    val protocol: NodeProtocol,
    internal val networkRepository: NetworkRepository,
    private val nodeManager: NodeManager,
) : BaseViewModel() {
    /** All networks for this protocol. */
    val networks: StateFlow<List<Network>> =
        networkRepository
            .observeForProtocol(protocol)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The protocol argument, not the protocol property, decides validation, the stored protocol
     * and whether baud is kept.
     */
    fun saveNetwork(
        networkId: String?,
        protocol: NodeProtocol,
        name: String,
        color: Int?,
        bandwidthHz: Int?,
        spreadFactor: Int?,
        frequencyHz: Long?,
        frequencySlot: Int?,
        region: Int?,
        publicChannelName: String = "",
        publicChannelPsk: ByteArray? = null,
        publicChannelSlotIndex: Int = 0,
        community: String = "",
        baud: Int? = null,
    ) {
        // APRS networks need an allowed frequency and a valid baud rate.
        if (protocol == NodeProtocol.APRS &&
            (
                frequencyHz == null ||
                    !chat.ramble.protocol.aprs.AprsRegionDefaults
                        .isAllowedFrequency(frequencyHz) ||
                    baud == null ||
                    !chat.ramble.protocol.aprs.AprsRegionDefaults
                        .isValidBaud(baud)
            )
        ) {
            // Invalid APRS input is dropped here with nothing saved and nothing returned to the
            // caller.
            return
        }
        viewModelScope.launch {
            // A null networkId or an unknown id leaves existing null, so the row gets a new id and
            // the current time as its creation time.
            val existing = networkId?.let { networkRepository.getById(it) }
            // Baud is stored only for APRS and is null for any other protocol.
            val entity =
                Network(
                    id = existing?.id ?: generateUuid(),
                    protocol = protocol,
                    name = name,
                    color = color,
                    bandwidth = bandwidthHz,
                    spreadFactor = spreadFactor,
                    frequency = frequencyHz,
                    frequencySlot = frequencySlot,
                    region = region,
                    publicChannelName = publicChannelName,
                    publicChannelPsk = publicChannelPsk,
                    publicChannelSlotIndex = publicChannelSlotIndex,
                    createdAtMs = existing?.createdAtMs ?: currentTimeMs(),
                    community = community,
                    baud = if (protocol == NodeProtocol.APRS) baud else null,
                )
            // Auto-flag: if another network has the same params, mark this one keep separate
            val matches = networkRepository.findAllMatching(protocol, entity.params)
            // The row's own id is excluded so that re-saving it does not flag itself; saving A
            // when matches are A and B gives true.
            val autoFlag = matches.any { match -> match.id != entity.id }
            // The flag is OR'd, so an existing row that was already keep-separate stays that way
            // even when no other row matches now.
            val updatedEntity =
                entity.copy(
                    keepSeparate = existing?.keepSeparate == true || autoFlag,
                )
            networkRepository.upsert(updatedEntity)
        }
    }

    fun deleteNetwork(id: String) {
        viewModelScope.launch {
            networkRepository.delete(id)
        }
    }

    /** Delete contacts/channels for a network without deleting the network row. */
    fun removeContactsForNetwork(
        networkId: String,
        preserveFavorites: Boolean,
    ) {
        viewModelScope.launch {
            nodeManager.removeContactsForNetwork(networkId, preserveFavorites)
        }
    }
}
