/*
 * Wraps a ReentrantLock, exposing only plain lock and unlock calls.
 */
package chat.ramble.util

import java.util.concurrent.locks.ReentrantLock

class Lock {

    private val delegate = ReentrantLock()

    fun lock() { delegate.lock() }
    fun unlock() { delegate.unlock() }
}
