/*
 * Android's actual factory, always returning the shared AndroidTextBackend object.
 */
package chat.ramble.domain.mcoimg

internal fun createMcoTextBackend(): McoTextBackend = AndroidTextBackend
