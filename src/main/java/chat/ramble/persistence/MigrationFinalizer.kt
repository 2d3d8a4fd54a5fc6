/*
 * Repairs network and telemetry data at startup, in a fixed order of steps. First it trims old
 * history. Then it fills in missing Meshtastic frequencies and merges duplicate networks. After
 * that it names unnamed Meshtastic networks from canonical seeds and moves misplaced public
 * channels. It ends with one transactional orphan sweep. Later steps depend on earlier ones.
 * Naming reads the merged set. Channel relocation re-reads networks so seeded channels count. The
 * final sweep removes rows that point at networks deleted by the merge and relocation steps.
 */
package chat.ramble.persistence

import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.MeshtasticPresetTable
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.HopSampleRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.domain.repository.RadioQualityRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.protocol.meshtastic.MeshtasticPacketParser
import chat.ramble.util.currentTimeMs
import kotlin.math.round

/**
 * Data repairs and retention trims run at startup: history trimming, Meshtastic frequency
 * resolution, duplicate-network merging, canonical network naming and public-channel
 * relocation, followed by an orphan sweep.
 */
class MigrationFinalizer(
    private val networkRepository: NetworkRepository,
    private val relaySignalRepository: RelaySignalRepository,
    private val radioQualityRepository: RadioQualityRepository,
    private val hopSampleRepository: HopSampleRepository,
    private val pathObservationRepository: PathObservationRepository,
    private val db: RambleDatabase,
) {
    /**
     * Each step runs every time this is called. The merge selector scores a network as
     * Long.MAX_VALUE − createdAtMs if it has a public channel, otherwise −createdAtMs. Any network
     * with a channel therefore outranks every network without one. Within the same group the
     * smallest createdAtMs wins: created at 1000 versus 2000 scores −1000 against −2000, so the
     * one created at 1000 is kept.
     */
    suspend fun runOnceIfNeeded() {
        // Trim telemetry history beyond each repository's default retention.
        // Relay-signal and radio-quality samples are kept for 24 hours, as their record paths trim.
        relaySignalRepository.trimAllByAge(currentTimeMs() - 86_400_000L)
        radioQualityRepository.trimAllByAge(currentTimeMs() - 86_400_000L)
        hopSampleRepository.trimAllByAge()
        pathObservationRepository.trimAllByAge()
        OrphanSweeper.trimHistoryByAge(db)

        // Resolve the absolute frequency (Hz) of Meshtastic networks from region, slot and bandwidth.
        for (network in networkRepository.selectNeedingFrequencyResolution()) {
            // Networks of other protocols, or missing region, slot or bandwidth, are left
            // unchanged.
            if (network.protocol != NodeProtocol.MESHTASTIC) continue
            val region = network.region ?: continue
            val frequencySlot = network.frequencySlot ?: continue
            val bandwidth = network.bandwidth ?: continue
            val mhz = MeshtasticPacketParser.computeChannelFrequency(
                region,
                frequencySlot,
                MeshtasticPacketParser.bandwidthHzToKhz(bandwidth),
            )
            // A result of zero or less is not stored. Otherwise MHz becomes whole Hz, e.g. 906.875
            // MHz → 906875000.
            if (mhz > 0f) {
                networkRepository.setResolvedFrequency(network.id, round(mhz * 1e6).toLong())
            }
        }

        // Among duplicates keep the network with a public channel, otherwise the oldest one.
        networkRepository.mergeDuplicateNetworks { candidates ->
            candidates.maxByOrNull { (if (it.hasPublicChannel) 1L else 0L) * Long.MAX_VALUE - it.createdAtMs }
                ?: candidates.first()
        }

        // Give unnamed Meshtastic networks the identity of the canonical network they match.
        for (network in networkRepository.getAll()) {
            // A network that already has a name is never overwritten.
            if (network.protocol != NodeProtocol.MESHTASTIC || network.name.isNotEmpty()) continue
            // With no matching seed the network stays unnamed.
            val seed = CanonicalNetworkSeeds.match(network) ?: continue
            networkRepository.upsert(
                network.copy(
                    name = seed.name,
                    color = seed.color,
                    publicChannelName = seed.publicChannelName,
                    publicChannelPsk = seed.publicChannelPsk,
                    publicChannelSlotIndex = seed.publicChannelSlotIndex,
                    community = seed.community,
                )
            )
        }

        // A public channel on a network whose radio settings don't match its preset moves to a
        // channel-less network with the matching settings; the mismatched network is folded into it.
        val meshtastic: List<Network> = networkRepository.getAll().filter { it.protocol == NodeProtocol.MESHTASTIC }
        // The list is read after naming, so channels just assigned from seeds are included.
        for (network in meshtastic) {
            if (!network.hasPublicChannel) continue
            // Channel names the preset table doesn't know are skipped.
            val (bandwidth, spreadFactor) = MeshtasticPresetTable.tupleFor(network.publicChannelName) ?: continue
            // A network whose settings already match its preset keeps its channel.
            if (network.bandwidth == bandwidth && network.spreadFactor == spreadFactor) continue
            // The first Meshtastic network without a public channel whose bandwidth and spread
            // factor match the preset becomes the target. Without one, nothing moves.
            val target = networkRepository.getAll().firstOrNull {
                it.protocol == NodeProtocol.MESHTASTIC && it.id != network.id && !it.hasPublicChannel &&
                    it.bandwidth == bandwidth && it.spreadFactor == spreadFactor
            } ?: continue
            networkRepository.setPublicChannel(
                target.id,
                network.publicChannelName,
                network.publicChannelPsk,
                network.publicChannelSlotIndex,
            )
            // References are moved before the delete so rows that pointed at the old network
            // follow it to the target rather than being orphaned.
            networkRepository.transferReferences(network.id, target.id)
            networkRepository.delete(network.id)
        }

        // The sweep runs as one transaction, so its deletes and clears commit together.
        db.transaction {
            OrphanSweeper.sweepNetworkAndNodeOrphans(db)
        }
    }
}
