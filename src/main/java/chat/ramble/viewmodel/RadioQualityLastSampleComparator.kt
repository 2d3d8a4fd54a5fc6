/*
 * Passing b before a to compareValues gives descending lastSampleMs; non-RadioQualitySeries values
 * make the cast throw.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.RadioQualitySeries

/** Sort most-recently-sampled series first. */
class RadioQualityLastSampleComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ) = compareValues((b as RadioQualitySeries).latestTimestampMs, (a as RadioQualitySeries).latestTimestampMs)
}
