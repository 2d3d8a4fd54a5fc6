/*
 * Posts one high-priority notification per chat while the app is in the background, using the chat
 * id's hash as the notification id so a newer message replaces the older one. Construction
 * registers the message channel, setBadgeCount only stores a number read by the next post, and
 * each notification carries a tap intent to the main activity plus up to four reaction broadcast
 * actions built from EmojiHistoryManager's top emojis.
 */
package chat.ramble.notification

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.ranges.coerceAtLeast

class NotificationManager(
    private val context: Context,
    private val foregroundTracker: AppForegroundTracker,
    private val emojiHistory: EmojiHistoryManager
) {
    private val notificationManager = NotificationManagerCompat.from(context)
    @Volatile private var currentBadgeCount = 0

    /**
     * Registers the channel every builder below posts to; creating an existing channel again only
     * updates its text.
     */
    init {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Messages",
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Ramble incoming messages"
        }
        val systemManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as android.app.NotificationManager
        systemManager.createNotificationChannel(channel)
    }

    /**
     * Only reports whether notifications are currently enabled.
     */
    suspend fun requestPermission(): Boolean = notificationManager.areNotificationsEnabled()

    fun postMessageNotification(
        channelName: String,
        senderName: String,
        body: String,
        channelId: String?,
        dmContactId: String?,
        messageId: String
    ) {
        if (foregroundTracker.isInForeground) return
        if (!notificationManager.areNotificationsEnabled()) return

        // Channel id wins over DM id; with neither, nothing is posted.
        val identity = channelId ?: dmContactId ?: return
        val notifId = identity.hashCode()

        val tapIntent = Intent(context, Class.forName("chat.ramble.android.MainActivity")).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (channelId != null) putExtra(EXTRA_NOTIF_CHANNEL_ID, channelId)
            if (dmContactId != null) putExtra(EXTRA_NOTIF_DM_CONTACT_ID, dmContactId)
        }
        // The request code is the same identity hash, and FLAG_UPDATE_CURRENT swaps in the latest
        // extras for that chat.
        val tapPendingIntent = PendingIntent.getActivity(
            context, identity.hashCode(), tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val smallIcon = context.resources.getIdentifier(
            "ic_notification", "drawable", context.packageName
        ).takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle("$senderName in $channelName")
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tapPendingIntent)
            .setNumber(currentBadgeCount.coerceAtLeast(1))

        val emojis = emojiHistory.topEmojis.value.take(4)
        emojis.forEachIndexed { idx, emoji ->
            val reactIntent = Intent(ACTION_NOTIF_REACT).apply {
                setPackage(context.packageName)
                putExtra(EXTRA_NOTIF_REACT_EMOJI, emoji)
                putExtra(EXTRA_NOTIF_REACT_MESSAGE_ID, messageId)
                putExtra(EXTRA_NOTIF_REACT_NOTIF_ID, notifId)
                if (channelId != null) putExtra(EXTRA_NOTIF_CHANNEL_ID, channelId)
                if (dmContactId != null) putExtra(EXTRA_NOTIF_DM_CONTACT_ID, dmContactId)
            }
            // Distinct per action within one notification: id 5 gives request codes 80 to 83, so
            // the four broadcasts keep their own extras.
            val requestCode = notifId * 16 + idx
            val actionPendingIntent = PendingIntent.getBroadcast(
                context, requestCode, reactIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                NotificationCompat.Action.Builder(0, emoji, actionPendingIntent).build()
            )
        }

        // An exception thrown by notify is discarded rather than reaching the caller.
        runCatching { notificationManager.notify(notifId, builder.build()) }
    }

    fun setBadgeCount(count: Int) {
        currentBadgeCount = count
        // count is included on the next notify() call
    }

    fun cancelNotificationsForChannel(channelId: String) {
        // Matches notifications whose identity was this channel id; DM notifications are keyed by
        // the contact id's hash instead.
        notificationManager.cancel(channelId.hashCode())
    }

    fun cancelAllNotifications() {
        notificationManager.cancelAll()
        // Resets the stored badge so the next post shows 1.
        currentBadgeCount = 0
    }
}
