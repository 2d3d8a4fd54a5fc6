/*
 * Registers Android-bound services as Koin singletons, each built from the Android context given
 * to Koin, so one instance is shared.
 */
package chat.ramble.di

import chat.ramble.connection.LocationProvider
import chat.ramble.connection.ble.BleScanner
import chat.ramble.connection.tcp.MdnsDiscovery
import chat.ramble.notification.EmojiHistoryManager
import chat.ramble.notification.NotificationManager
import chat.ramble.persistence.DatabaseDriverFactory
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val androidModule = module {
    single { DatabaseDriverFactory(androidContext()) }
    single { BleScanner(androidContext()) }
    single { MdnsDiscovery(androidContext()) }
    single { EmojiHistoryManager(androidContext()) }
    // Both get() calls resolve by type from any loaded module when first created.
    single { NotificationManager(androidContext(), get(), get()) }
    single { LocationProvider(androidContext()) }
}
