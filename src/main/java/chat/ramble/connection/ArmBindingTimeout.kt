/*
 * Waits a minute, then removes the node's pending binding under mapsLock and reports a failure if
 * the binding was still there.
 */
package chat.ramble.connection

import chat.ramble.util.Lock
import kotlinx.coroutines.delay

/**
 * Fails a pending binding if it is still pending after a minute.
 */
internal suspend fun NodeManager.armBindingTimeout(nodeId: String) {
    delay(60_000L)
    val lock: Lock = mapsLock
    lock.lock()
    val stillPending =
        try {
            // A non-null result means no one removed this binding during the wait.
            pendingBindings.remove(nodeId) != null
        } finally {
            lock.unlock()
        }
    if (stillPending) {
        // The failure is reported after the lock is released.
        networkBindingStore.fail("Couldn't read the node's radio settings.")
    }
}
