package chat.ramble.domain.model

/**
 * Per-channel notification level: decides whether a message becomes an
 * unread badge / dot and whether it fires an in-app notification.
 */
enum class ChannelNotificationLevel {
    /** Every message counts as unread and notifies. */
    ALL,

    /** Only messages that @-mention this node notify. */
    MENTIONS,

    /** No badges and no notifications, but unread is still emphasized. */
    NONE,

    /** No badges, no notifications, no emphasis. */
    MUTE,
}
