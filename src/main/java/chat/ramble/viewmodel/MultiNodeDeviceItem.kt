/*
 * Holds display data for one multi-node device and derives its remaining free slots from its slot
 * capacity.
 */
package chat.ramble.viewmodel

import kotlin.ranges.coerceAtLeast

data class MultiNodeDeviceItem(
    val deviceId: String,
    val name: String,
    val firmware: String,
    val maxSlots: Int,
    val slots: List<MultiNodeSlotItem>,
    val batteryPct: Int?,
    val externalPower: Boolean,
) {
    /**
     * Clamped at zero, so 5 slots with maxSlots 4 gives 0 free, not -1.
     */
    val freeSlots: Int get() = (maxSlots - slots.size).coerceAtLeast(0)
}
