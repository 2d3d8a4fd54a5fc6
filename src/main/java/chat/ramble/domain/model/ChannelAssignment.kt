/*
 * Models one node's view of a channel slot. The id joins the node and slot, and isLive counts a
 * row as live if it is not cached or its slot is at or above LIVE_SLOT_BASE. ON_NODE_FIRST orders
 * non-live rows first, then by slot, so onePerChannel keeps the lowest non-live slot for each
 * channel.
 */
package chat.ramble.domain.model

import kotlin.comparisons.compareBy

/**
 * One channel as seen by one node — a row in that node's channel map.
 *
 * [slotIndex] `< LIVE_SLOT_BASE` is a cached-fallback slot; `>= LIVE_SLOT_BASE` is a live slot.
 */
data class ChannelAssignment(
  /** `"$nodeId:$slotIndex"` — the primary key. */
  val id: String,
  val nodeId: String,
  val channelId: String,
  val slotIndex: Int,
  /** The name the device reported for this slot, when known. */
  val deviceReportedName: String = "",
  /** True if the slot is the phone's cached belief of `slotIndex`. */
  val cached: Boolean = true,
) {
  /** Not cached, or a live slot (`slotIndex >= LIVE_SLOT_BASE`). */
  val isLive: Boolean get() = !cached || slotIndex >= LIVE_SLOT_BASE

  companion object {
    /**
     * Separates the two tiers: a cached row at slot 3 is not live, while a row at slot 100 is live
     * even when cached.
     */
    const val LIVE_SLOT_BASE = 100

    /**
     * Builds the same key format as id, so idFor("n1", 3) gives "n1:3".
     */
    fun idFor(nodeId: String, slotIndex: Int): String = "$nodeId:$slotIndex"

    /**
     * Orders non-live rows before live rows, then lowest [slotIndex] within each tier.
     *
     * Used to collapse duplicate rows per [ChannelAssignment.channelId].
     */
    val ON_NODE_FIRST: Comparator<ChannelAssignment> =
      compareBy<ChannelAssignment>({ it.isLive }, { it.slotIndex })
  }
}
