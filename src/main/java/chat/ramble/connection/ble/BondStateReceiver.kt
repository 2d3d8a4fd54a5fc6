/*
 * Broadcast receiver that settles a bond deferred for one device: true once bonded, false when
 * bonding ends without a bond.
 */
package chat.ramble.connection.ble

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CompletableDeferred

class BondStateReceiver(
    private val device: BluetoothDevice,
    private val bonded: CompletableDeferred<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // Broadcasts for other devices, or ones with no device extra, are ignored.
        if (d?.address != device.address) return
        // Other states and a missing extra (-1) leave the deferred pending; complete does nothing
        // once it is settled.
        when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
            BluetoothDevice.BOND_BONDED  -> bonded.complete(true)
            BluetoothDevice.BOND_NONE    -> bonded.complete(false)
        }
    }
}
