/*
 * Increments the config cache revision by one with an atomic StateFlow update, so collectors get a
 * new value.
 */
package chat.ramble.connection

import kotlinx.coroutines.flow.update

internal fun NodeManager.bumpConfigCacheRevision(value: Long) {
    _configCacheRevision.update { it + 1L }
}
