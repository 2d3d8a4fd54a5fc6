/*
 * Suspending function that returns true immediately, with no suspension point.
 */
package chat.ramble.protocol.aprs

internal suspend fun returnTrueSuspend(): Boolean = true
