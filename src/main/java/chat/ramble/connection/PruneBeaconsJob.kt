/*
 * Deletes cached mesh beacons whose age is more than seven days, measured from the current time.
 */
package chat.ramble.connection

import chat.ramble.domain.repository.MeshBeaconRepository
import chat.ramble.util.currentTimeMs

/**
 * Trim mesh beacons older than seven days from the local cache.
 */
internal class PruneBeaconsJob(private val meshBeaconRepository: MeshBeaconRepository) {
    suspend operator fun invoke() {
        // The cutoff is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before now.
        meshBeaconRepository.pruneOlderThan(currentTimeMs() - 7L * 24 * 60 * 60 * 1000)
    }
}
