/*
 * The one activity: shows AppNavGraph inside the app's theme, or the database recovery screen when
 * the database failed to open. A notification tap's extras become a PendingChatNavigation request,
 * and the runtime permissions that scanning, connecting, location sharing and notifications need
 * are asked for once at start.
 */
package chat.ramble.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import chat.ramble.android.ui.navigation.AppNavGraph
import chat.ramble.android.ui.screen.DatabaseRecoveryScreen
import chat.ramble.android.ui.theme.RambleTheme
import chat.ramble.notification.EXTRA_NOTIF_CHANNEL_ID
import chat.ramble.notification.EXTRA_NOTIF_DM_CONTACT_ID
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.persistence.recovery.DatabaseHealth
import chat.ramble.persistence.recovery.DatabaseHealthStore
import org.koin.android.ext.android.inject
import org.koin.compose.KoinContext

class MainActivity : ComponentActivity() {

    private val pendingChatNavigation: PendingChatNavigation by inject()

    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openNotificationTarget(intent)
        requestMissingPermissions()
        setContent {
            // Hands Compose the Koin that RambleApplication started, rather than the first one the
            // process ever saw (Robolectric starts a new application, and Koin, for each test).
            @Suppress("DEPRECATION")
            KoinContext {
                RambleTheme {
                    val health by DatabaseHealthStore.state.collectAsState()
                    when (val current = health) {
                        is DatabaseHealth.Failed -> DatabaseRecoveryScreen(current.failure)
                        DatabaseHealth.Healthy -> AppNavGraph()
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openNotificationTarget(intent)
    }

    private fun openNotificationTarget(intent: Intent?) {
        val channelId = intent?.getStringExtra(EXTRA_NOTIF_CHANNEL_ID)
        val dmContactId = intent?.getStringExtra(EXTRA_NOTIF_DM_CONTACT_ID)
        if (channelId != null || dmContactId != null) {
            pendingChatNavigation.request(channelId, dmContactId)
        }
    }

    private fun requestMissingPermissions() {
        val wanted = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) permissionRequest.launch(wanted.toTypedArray())
    }
}
