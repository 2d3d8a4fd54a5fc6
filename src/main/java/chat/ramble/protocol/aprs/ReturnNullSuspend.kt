/*
 * Suspending function that returns null immediately, with no suspension point.
 */
package chat.ramble.protocol.aprs

internal suspend fun returnNullSuspend(): Any? = null
