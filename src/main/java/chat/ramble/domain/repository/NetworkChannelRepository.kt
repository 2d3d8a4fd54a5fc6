/*
 * Declares storage for a network's channels and their per-channel settings: mode, notification
 * level, region scope, hop-limit override and path override. Rows are addressed by their own id,
 * and findOrCreate maps a network id plus a channel id to that row id, creating the row if it is
 * absent. setTelemetryChannel is the only member with a body, and it works only through setMode.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.ChannelMode
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.NetworkChannel
import kotlinx.coroutines.flow.Flow

interface NetworkChannelRepository {
    fun observeForNetwork(networkId: String): Flow<List<NetworkChannel>>

    fun observeAll(): Flow<List<NetworkChannel>>

    suspend fun getAll(): List<NetworkChannel>

    /**
     * Emits null while no row has this id; getById below is the one-shot form of the same read.
     */
    fun observeById(id: String): Flow<NetworkChannel?>

    suspend fun getById(id: String): NetworkChannel?

    suspend fun setMode(
        id: String,
        mode: ChannelMode,
    )

    /** Set the channel's notification level. */
    suspend fun setNotificationLevel(
        id: String,
        level: ChannelNotificationLevel,
    )

    /**
     * Toggle the channel's telemetry opt-in: sets [ChannelMode.TELEMETRY]
     * when enabled, otherwise [ChannelMode.NONE].
     */
    suspend fun setTelemetryChannel(
        id: String,
        enabled: Boolean,
    ) {
        // Because this delegates to setMode, disabling always writes NONE, even on a channel whose
        // mode was something other than TELEMETRY. For example, enabled = false on a channel in
        // any other mode leaves it in NONE, and a previous mode is never restored.
        setMode(id, if (enabled) ChannelMode.TELEMETRY else ChannelMode.NONE)
    }

    /** Set the MeshCore per-channel region scope. */
    suspend fun setMeshcoreRegion(
        id: String,
        region: String?,
    )

    /** Set or clear the Meshtastic per-channel hop-limit override. */
    suspend fun setMeshtasticHopLimit(
        id: String,
        hopLimit: Int?,
    )

    /** Set the APRS path override. */
    suspend fun setAprsPath(
        id: String,
        path: String?,
    )

    /** Reactive set of telemetry channel ids. */
    fun observeTelemetryChannelIds(): Flow<Set<String>>

    /** Reactive set of contact ids heard on channel [id]. */
    fun observeHeardContactIds(id: String): Flow<Set<String>>

    /**
     * Returns the [NetworkChannel.id] for (networkId, channelId), creating
     * the row if absent.
     */
    suspend fun findOrCreate(
        networkId: String,
        channelId: String,
    ): String

    suspend fun delete(id: String)
}
