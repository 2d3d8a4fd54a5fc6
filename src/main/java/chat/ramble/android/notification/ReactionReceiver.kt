/*
 * Handles the notification react broadcast. The emoji and target message id are required; the
 * channel id, DM contact id and notification id are optional. It records the emoji in history,
 * sends the reaction, then removes the notification when an id was given.
 */
package chat.ramble.android.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import chat.ramble.notification.EmojiHistoryManager
import chat.ramble.notification.ReactionSender
import org.koin.core.context.GlobalContext

/**
 * Handles emoji reaction taps directly from the notification expand view.
 * Fires a reaction without opening the app.
 */
class ReactionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != "chat.ramble.notif.REACT") return

        // A missing emoji or message id returns before anything is recorded or sent.
        val emoji = intent.getStringExtra("chat.ramble.notif.emoji") ?: return
        val targetMsgId = intent.getStringExtra("chat.ramble.notif.messageId") ?: return
        val channelId = intent.getStringExtra("chat.ramble.notif.channelId")
        val dmContactId = intent.getStringExtra("chat.ramble.notif.dmContactId")
        // The default of -1 means there is no notification to cancel.
        val notifId = intent.getIntExtra("chat.ramble.notif.notifId", -1)

        // Receivers are not built by Koin, so the global container is read; this needs Koin
        // started, which the application does in onCreate.
        val koin = GlobalContext.get()
        koin.scopeRegistry.rootScope.get<EmojiHistoryManager>().record(emoji)
        koin.scopeRegistry.rootScope.get<ReactionSender>().send(targetMsgId, emoji, channelId, dmContactId)

        if (notifId >= 0) {
            NotificationManagerCompat.from(context).cancel(notifId)
        }
    }
}
