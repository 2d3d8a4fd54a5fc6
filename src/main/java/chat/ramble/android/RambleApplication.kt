/*
 * Sets up the app process: it records crashes, sets the osmdroid user agent, and starts Koin with
 * the shared and Android modules before anything asks Koin for objects. It then counts started
 * activities to tell foreground from background. Each time the app returns to the foreground after
 * being backgrounded, it restarts the BLE service if a BLE node was not explicitly disconnected,
 * and asks NodeManager to reconnect. At launch it starts the service once, initializes
 * NodeManager off the main thread and starts the phone position publisher.
 */
package chat.ramble.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import chat.ramble.di.androidModule
import chat.ramble.di.sharedModule
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.connection.NodeManager
import chat.ramble.connection.PhonePositionPublisher
import chat.ramble.notification.AppForegroundTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.osmdroid.config.Configuration

/**
 * Application entry point.
 * Initializes Koin with all shared + Android-specific dependencies.
 * Starts [BleConnectionService].
 */
class RambleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Install crash recorder first so crashes during the startup below are recorded.
        CrashRecorder.install(this)
        // osmdroid sends this value as the user agent of its map requests, so it is set before any
        // map can load.
        Configuration.getInstance().userAgentValue = packageName
        startKoin {
            androidContext(this@RambleApplication)
            modules(sharedModule, androidModule)
        }

        // Activity lifecycle tracking: foreground = STARTED state (survives config
        // changes / recreation). On each return to the foreground after having been
        // backgrounded, start the service if a BLE node is a reconnect candidate,
        // then trigger the foreground reconnect.
        val foregroundTracker = getKoinScope().get<AppForegroundTracker>()
        val nodeManager = getKoinScope().get<NodeManager>()
        // Counts activities between onStart and onStop; both callbacks are delivered on the main
        // thread, so plain captured locals are enough.
        var started = 0
        // Stays false through the first launch, so the cold-start foreground does not trigger a
        // reconnect; the service is started separately below.
        var everBackgrounded = false
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The post-increment tests the old value, so only the 0→1 step counts as entering
                // the foreground: A started (0→1, foreground), B over it (1→2), A stopped (2→1),
                // nothing changes.
                if (started++ == 0) {
                    foregroundTracker.setForeground()
                    if (everBackgrounded) {
                        // A slot with a null node fails the type check, so empty slots are
                        // skipped.
                        val bleNode = nodeManager.slots.value
                            .firstOrNull { s ->
                                s.node?.connectionParams is ConnectionParams.Ble &&
                                    // Skip only when the user explicitly disconnected.
                                    s.node?.userExplicitlyDisconnected != true
                            }
                        if (bleNode != null) {
                            BleConnectionService.start(this@RambleApplication)
                        }
                        // Runs whether or not a BLE node was found.
                        nodeManager.triggerForegroundReconnect()
                    }
                }
            }
            override fun onActivityStopped(activity: Activity) {
                // Only the 1→0 step marks the background.
                if (--started == 0) {
                    foregroundTracker.setBackground()
                    everBackgrounded = true
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // Start the BLE connection service
        BleConnectionService.start(this)

        // Runs on Dispatchers.Default; SupervisorJob keeps one failed child from cancelling the
        // scope.
        appScope.launch {
            nodeManager.initialize()
        }
        // Sends the phone's position to the nodes that take theirs from it.
        getKoinScope().get<PhonePositionPublisher>().start()
    }

    /**
     * Property initializers run at construction, before onCreate, so the scope exists when it is
     * launched into; nothing here cancels it.
     */
    private val appScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
}
