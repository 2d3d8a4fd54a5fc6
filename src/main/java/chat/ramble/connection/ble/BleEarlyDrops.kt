/*
 * One process-wide map keyed by address counts the drops. A successful connect clears an address,
 * and reaching the limit clears it too.
 */
package chat.ramble.connection.ble

/**
 * Counts BLE drops per device address that happen before the link is set up. After [LIMIT]
 * drops the caller should stop retrying and ask the user to pair again.
 */
internal object BleEarlyDrops {
  /** Drops tolerated before retrying stops. */
  const val LIMIT = 3

  /**
   * Each change swaps in a new immutable map.
   */
  @Volatile private var counts: Map<String, Int> = emptyMap()

  /** Counts a drop of [address]. Returns true when retrying should stop. */
  fun dropped(address: String): Boolean {
    val n = (counts[address] ?: 0) + 1
    // For example, the third drop gives n = 3, returns true and removes the entry, so a fourth
    // drop counts from 1 again.
    return if (n >= LIMIT) {
      counts = counts - address
      true
    } else {
      counts = counts + (address to n)
      false
    }
  }

  fun connected(address: String) {
    if (address in counts) counts = counts - address
  }

  /**
   * The user-facing text for a device that keeps dropping before setup finishes.
   */
  fun message(deviceName: String, settings: String): String =
    "$deviceName keeps dropping the Bluetooth link before it is set up, so it probably no longer " +
      "has this phone's pairing. Forget it in $settings, then reconnect and pair again."
}
