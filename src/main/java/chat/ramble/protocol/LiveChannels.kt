/*
 * Slot numbers from 100 upward are live: 99 is not, but 100 is.
 */
package chat.ramble.protocol

object LiveChannels {
    /** First slot number reserved for live channels. */
    const val FIRST_INDEX = 100

    /** Whether a slot index addresses a live channel. */
    fun isLive(slotIndex: Int): Boolean = slotIndex >= FIRST_INDEX
}
