/*
 * Holds a volatile visibility flag that NotificationManager reads before posting anything.
 */
package chat.ramble.notification

/** Used to suppress notifications when the app is visible. */
class AppForegroundTracker {
    @Volatile var isInForeground: Boolean = false
        private set

    fun setForeground() { isInForeground = true }
    fun setBackground() { isInForeground = false }
}
