/*
 * Messages from the same local day map to the same returned value, which lets them be grouped
 * together.
 */
package chat.ramble.viewmodel

import chat.ramble.util.startOfLocalDayMs

/** Start of the local day for a timestamp, used when grouping messages. */
internal object ChatViewModelComputeMessageGrouping {
    operator fun invoke(timestampMs: Long): Long = startOfLocalDayMs(timestampMs)
}
