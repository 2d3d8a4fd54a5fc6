/*
 * Suspends until the supplied callback returns, and lets any exception it throws pass through.
 */
package chat.ramble.protocol.meshtastic

internal suspend fun awaitBoostedSend(
  awaitSendingFinished: suspend () -> Unit,
) {
  awaitSendingFinished()
}
