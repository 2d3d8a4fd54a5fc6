/*
 * Drives the MeshCore companion handshake as a state machine: each parsed frame is handled
 * according to the current phase, and most handlers move to the next phase and send the next
 * request through the framer. Results go out as ProtocolEvent values on the shared events flow.
 * The advert position flag is written to its own state flow. Identity, the channel slot-to-id map
 * and the contacts delta cursor are kept on the instance across phases. The cursor is also saved
 * per node through NodeRepository.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.LiveChannels
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * MeshCore protocol processor.
 * Handles the companion app protocol framing, all handshake phases, and all frame routing.
 *
 * Owns the AppStart → SetTime → LoadContacts → LoadChannels → Ready lifecycle.
 */
class MeshCoreProtocol(
    private val nodeRepository: NodeRepository,
    private val nodeId: String,
    internal val debugLog: DebugLogManager,
    val framer: MeshCoreFramer,
    private val _events: MutableSharedFlow<ProtocolEvent>,
    private val _sharesPositionInAdvert: MutableStateFlow<Boolean>,
) {

    /**
     * Phases run in declaration order, and each phase handler ignores events it does not expect,
     * so a stray frame never advances the handshake.
     */
    private enum class Phase {
        DEVICE_QUERY,
        APP_START,      // waiting for SelfInfo response
        SET_TIME,       // waiting for Ok/Err after setting device time
        LOAD_CONTACTS,  // streaming ContactEntries until EndOfContacts
        LOAD_CHANNELS,  // querying each channel slot index
        READY,          // fully initialized
    }

    /**
     * A new instance starts in DEVICE_QUERY; the handlers shown move it forward through the later
     * phases.
     */
    private var phase = Phase.DEVICE_QUERY

    // Identity populated during APP_START
    private var myHexId = ""
    /**
     * Internal so it can label debug log entries; it stays empty until SelfInfo arrives.
     */
    internal var myDeviceName = ""
    private var myPublicKey: ByteArray? = null

    // Channel slot index → channelId cache
    val channelIndexToId: MutableMap<Int, String> = mutableMapOf()
    /**
     * Slot whose GetChannel request is outstanding; advanceToChannelLoading resets it to 0.
     */
    private var currentChannelFetchIndex = 0

    // Companion-node delta-sync cursor for GetContacts(since). 0 = "give me
    // everything" (full sync). Persisted per node via NodeRepository so a normal
    // (re)connect only transfers contacts added/updated since then.
    private var contactsSinceCursor: Long = 0

    // ── APP_START phase ────────────────────────────────────────────────────────

    private suspend fun applySelfInfo(event: MeshCorePacketParser.Event.SelfInfo): Boolean {
        // Identity is stored before the role check, so a rejected node still leaves its id, name
        // and key set.
        myHexId = event.hexId
        myDeviceName = event.deviceName
        myPublicKey = event.publicKey
        // Any non-zero advert location policy shares position in adverts
        _sharesPositionInAdvert.value = event.advertLocPolicy != 0

        // Map MeshCore advType to display role name.
        val role = meshCoreRoleName(event.advType)

        // Gate on the node identifying as a supported companion role.
        val validation = MeshCoreNodeValidator.validate(role)
        // On an unsupported role, an Error event is emitted and false is returned, so the caller
        // stops: the phase stays APP_START and no SetTime frame is sent.
        if (validation is MeshCoreValidationResult.InvalidRole) {
            _events.emit(ProtocolEvent.Error(
                "Node role '${validation.role}' is not supported. " +
                "Connect to a MeshCore companion node."
            ))
            return false
        }

        // clientKeyMismatch is always false on this path.
        _events.emit(
            ProtocolEvent.MyInfoReceived(
                hexId = event.hexId,
                shortServerName = meshCoreShortName(event.deviceName) ?: "",
                serverName = event.deviceName,
                clientRole = role,
                clientKeyMismatch = false,
            )
        )
        return true
    }

    private suspend fun handleAppStartPhase(event: MeshCorePacketParser.Event) {
        when (event) {
            is MeshCorePacketParser.Event.SelfInfo -> {
                if (!applySelfInfo(event)) return
                // Emit radio config
                if (event.frequencyKhz > 0 && event.spreadFactor > 0) {
                    _events.emit(
                        ProtocolEvent.RadioConfigReceived(
                            false,
                            0,
                            true,
                            event.bandwidthHz / 1000,
                            event.spreadFactor,
                            event.codingRate,
                            0,
                            event.frequencyKhz / 1000f,
                            null,
                            0,
                            event.txPowerDbm,
                            event.frequencyKhz * 1000L,
                            event.bandwidthHz,
                        )
                    )
                }
                // Proceed to set device time
                phase = Phase.SET_TIME
                // Epoch milliseconds are converted to whole seconds, then narrowed to Int for the
                // SetDeviceTime frame.
                val nowSec = (currentTimeMs() / 1000L).toInt()
                framer.send(framer.buildSetDeviceTime(nowSec))
            }
            else -> { /* ignore unexpected events during APP_START */ }
        }
    }

    /**
     * Both Ok and Err advance the phase, so a device that rejects the time update does not stall
     * the handshake.
     */
    private suspend fun handleSetTimePhase(event: MeshCorePacketParser.Event) {
        // Ok or Err — either way proceed
        when (event) {
            is MeshCorePacketParser.Event.Ok,
            is MeshCorePacketParser.Event.Err -> {
                phase = Phase.LOAD_CONTACTS
                debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
                    "GetContacts since=$contactsSinceCursor" +
                        if (contactsSinceCursor == 0L) " (full sync)" else " (delta)")
                // The cursor holds an unsigned 32-bit value in a Long, and toInt passes its low 32
                // bits. A value of 0 requests every contact.
                framer.send(framer.buildGetContacts(contactsSinceCursor.toInt()))
            }
            else -> {}
        }
    }

    /**
     * EndOfContacts saves the cursor before channel loading starts. Err skips the save, so the
     * next connect asks for contacts from the same cursor again.
     */
    private suspend fun handleLoadContactsPhase(event: MeshCorePacketParser.Event) {
        when (event) {
            is MeshCorePacketParser.Event.ContactsStart -> { /* ignore */ }
            is MeshCorePacketParser.Event.ContactEntry -> upsertContactAndEmit(event.contact, event.outboundPath, event.outboundPathHashMode)
            is MeshCorePacketParser.Event.EndOfContacts -> { persistContactsCursor(event.mostRecentLastmod); advanceToChannelLoading() }
            is MeshCorePacketParser.Event.Err -> advanceToChannelLoading()
            else -> {}
        }
    }

    /**
     * Advances the persisted delta-sync cursor to [mostRecentLastmod] (only if it
     * moved forward).
     */
    private suspend fun persistContactsCursor(mostRecentLastmod: Int) {
        // Masking reads the signed Int as unsigned. Example: -1 becomes 4294967295, so it compares
        // above any earlier cursor.
        val newest = mostRecentLastmod.toLong() and 0xFFFFFFFFL  // u32 as non-negative Long
        // Equal or older timestamps cause no repository write, so the cursor only moves forward.
        if (newest <= contactsSinceCursor) return
        contactsSinceCursor = newest
        nodeRepository.setMeshcoreContactsSince(nodeId, newest)
    }

    /**
     * Resets the delta-sync cursor to 0 so the NEXT connect does a full contacts sync.
     */
    private suspend fun resetContactsCursor(reason: String) {
        // When the cursor is already 0, there is nothing to persist or log.
        if (contactsSinceCursor == 0L) return
        contactsSinceCursor = 0L
        nodeRepository.setMeshcoreContactsSince(nodeId, 0L)
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
            "Contacts cursor reset ($reason) — next connect does a full sync")
    }

    /**
     * Channel loading always starts again from slot 0, even after a delta contacts sync.
     */
    private suspend fun advanceToChannelLoading() {
        phase = Phase.LOAD_CHANNELS
        currentChannelFetchIndex = 0

        // Drop cached index mappings for slots that are not live.
        channelIndexToId.keys.removeAll { !LiveChannels.isLive(it) }

        // Only slot 0 is requested here; later slots are requested one at a time as each reply
        // arrives.
        val getChannelFrame = framer.buildGetChannel(currentChannelFetchIndex)
        framer.send(getChannelFrame)
    }

    private suspend fun handleLoadChannelsPhase(event: MeshCorePacketParser.Event) {
        when (event) {
            is MeshCorePacketParser.Event.ChannelInfo -> {
                // Slots without a PSK are not stored, but the loader still advances, so an empty
                // slot does not halt the scan.
                if (event.psk != null) {
                    upsertChannelAndEmit(event.slotIndex, event.name, event.psk)
                }
                advanceChannelLoader()
            }
            is MeshCorePacketParser.Event.Err -> advanceChannelLoader()
            else -> {}
        }
    }
}
