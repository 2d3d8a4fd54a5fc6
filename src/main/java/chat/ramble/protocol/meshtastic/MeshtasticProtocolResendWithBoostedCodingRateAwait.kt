/*
 * Suspends until the supplied callback returns, and lets any exception it throws pass through.
 */
package chat.ramble.protocol.meshtastic

private suspend fun resendWithBoostedCodingRateAwait(
  awaitSendingFinished: suspend () -> Unit,
) {
  awaitSendingFinished()
}
