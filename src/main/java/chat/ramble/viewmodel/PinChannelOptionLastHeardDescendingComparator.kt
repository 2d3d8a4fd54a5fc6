/*
 * Breaks ties left by the previous comparator by last-heard time, newest first, counting a missing
 * time as 0, so 500 sorts before 200.
 */
package chat.ramble.viewmodel

import java.util.Comparator

private class PinChannelOptionLastHeardDescendingComparator(
    private val previous: Comparator<PinChannelOption>,
) : Comparator<PinChannelOption> {
    override fun compare(a: PinChannelOption, b: PinChannelOption): Int =
        previous.compare(a, b).let { prior ->
            if (prior != 0) prior else compareValues(b.lastHeardMs ?: 0L, a.lastHeardMs ?: 0L)
        }
}
