/*
 * Holds an enabled flag for a node and channel pair, on by default.
 */
package chat.ramble.notification

data class NotificationConfig(
    val nodeId: String?,
    val channelId: String?,
    val enabled: Boolean = true
)
