/*
 * Decoded multi-node advertisement fields plus a display summary.
 */
package chat.ramble.connection.ble

data class MultiNodeAdvert(
    val apiMajor: Int,
    val deviceIdLow: Int,
    val slotsMax: Int,
    val slotsUsed: Int,
    val sessionHeld: Boolean,
    val usbPower: Boolean,
) {
    /**
     * E.g. slotsUsed 2, slotsMax 4, sessionHeld true gives "2 of 4 slots used · in use".
     */
    val summary: String
        get() {
            val tail = if (sessionHeld) " · in use" else ""
            return "$slotsUsed of $slotsMax slots used$tail"
        }
}
