/*
 * Orders packet summaries newest first by swapping the timestampMs comparison; equal timestamps
 * tie.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PacketSummary

private class PacketsByTimestampDescending : Comparator<PacketSummary> {
    override fun compare(left: PacketSummary, right: PacketSummary): Int =
        right.timestampMs.compareTo(left.timestampMs)
}
