/*
 * Suspends until the supplied callback returns, and lets any exception it throws pass through.
 */
package chat.ramble.protocol.meshtastic

internal suspend fun resendWithBoostedCodingRateAwait(
  awaitSendingFinished: suspend () -> Unit,
) {
  awaitSendingFinished()
}
