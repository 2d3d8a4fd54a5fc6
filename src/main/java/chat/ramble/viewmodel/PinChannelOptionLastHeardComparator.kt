/*
 * Compares options only by whether a last-heard time is present, because false orders before true;
 * any two options with equal presence tie.
 */
package chat.ramble.viewmodel

import java.util.Comparator

private class PinChannelOptionLastHeardComparator : Comparator<PinChannelOption> {
    override fun compare(a: PinChannelOption, b: PinChannelOption): Int =
        // Nulls last: an option with no last-heard time sorts after one with a timestamp.
        compareValues(a.lastHeardMs == null, b.lastHeardMs == null)
}
