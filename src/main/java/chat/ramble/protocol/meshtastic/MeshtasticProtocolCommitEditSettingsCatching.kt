/*
 * Commits edit settings, turning any thrown exception into a failed Result instead of rethrowing
 * it.
 */
package chat.ramble.protocol.meshtastic

internal suspend fun MeshtasticProtocol.commitEditSettingsCatching(): Result<Unit> = runCatching {
  commitEditSettings()
}
