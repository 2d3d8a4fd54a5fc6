/*
 * Breaks ties left by the previous comparator by comparing lowercased names, so "alpha" sorts
 * before "Beta" whenever the previous order ties.
 */
package chat.ramble.viewmodel

import java.util.Comparator

private class PinChannelOptionNameComparator(
    private val previous: Comparator<PinChannelOption>,
) : Comparator<PinChannelOption> {
    override fun compare(a: PinChannelOption, b: PinChannelOption): Int =
        previous.compare(a, b).let { prior ->
            if (prior != 0) prior else compareValues(a.name.lowercase(), b.name.lowercase())
        }
}
