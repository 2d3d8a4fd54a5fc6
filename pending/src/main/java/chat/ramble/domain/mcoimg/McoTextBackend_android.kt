/*
 * Android's actual factory, always returning the shared AndroidTextBackend object.
 */
package chat.ramble.domain.mcoimg

internal actual fun createMcoTextBackend(): McoTextBackend = AndroidTextBackend
