/*
 * Returns the device's config, module config and channel sections as they were cached from the
 * config stream. It can first clear the caches and ask the device for the stream again. It then
 * waits a bounded time for the stream to finish and returns copies of the caches, even if they are
 * incomplete.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.debug.DebugLogEntry
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MeshtasticProtocol.fetchFullConfigBlock(
    forceRefresh: Boolean,
    onProgress: suspend (completed: Int, total: Int) -> Unit,
): DeviceConfigSerializer.RawDeviceConfig {
    if (forceRefresh) {
        stateMutex.withLock {
            cachedConfigSections = emptyMap()
            cachedModuleConfigSections = emptyMap()
            cachedChannelSections = emptyMap()
            bumpConfigCacheRevision()
        }
        // The old deferred may already be complete, so it is replaced before the request goes out,
        // and the await below then waits on this stream.
        configStreamComplete = CompletableDeferred()
        debugLog.log(
            nodeId, logTag, DebugLogEntry.Direction.OUT,
            "FetchConfig: refresh wantConfig id=69420",
        )
        framer.send(framer.buildWantConfig(69420))
    }
    // On timeout, withTimeoutOrNull gives null after 8000 ms rather than throwing.
    val complete = withTimeoutOrNull(8000L) { configStreamComplete.await() }
    if (complete == null) {
        debugLog.log(
            nodeId, logTag, DebugLogEntry.Direction.EVENT,
            "FetchConfig: timed out waiting for ConfigComplete — returning partial cache",
        )
    }
    // toMap copies each cache, so later writes do not change the result. These reads happen
    // outside stateMutex.
    val configSnapshot = cachedConfigSections.toMap()
    val moduleSnapshot = cachedModuleConfigSections.toMap()
    val channels = cachedChannelSections.toMap()
    val received = configSnapshot.size + moduleSnapshot.size + channels.size
    // Per the log below, 8 configs, 13 modules and 8 channels make 29.
    val expected = 8 + 13 + 8
    debugLog.log(
        nodeId, logTag, DebugLogEntry.Direction.EVENT,
        "FetchConfig: returning cache — ${configSnapshot.size}/8 configs, " +
            "${moduleSnapshot.size}/13 modules, ${channels.size}/8 channels",
    )
    // Progress is reported once, at the end. For example, 8 configs, 13 modules and 4 channels
    // report (25, 29).
    onProgress(received, expected)
    return DeviceConfigSerializer.RawDeviceConfig(
        configs = configSnapshot,
        moduleConfigs = moduleSnapshot,
        channels = channels,
    )
}
