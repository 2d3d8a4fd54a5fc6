/*
 * Keeps a fixed in-memory list of canonical networks and resolves a Network to one of them by its
 * bandwidth, spread factor and frequency. Both seeds hold the same PSK array instance for their
 * public channel.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.Network

/**
 * Canonical network catalog.
 *
 * Each entry is keyed on the LoRa radio tuple `(BW, SF, freq)`; [match]
 * looks a network up by that tuple.
 */
object CanonicalNetworkSeeds {

    /** Shared default PSK for every canonical's public channel. */
    private val publicChannelDefaultPsk = byteArrayOf(0x01)

    /**
     * Order only matters to firstOrNull in match. The two entries differ in spread factor and
     * frequency, so at most one can match any tuple.
     */
    private val all: List<CanonicalNetworkSeed> = listOf(
        CanonicalNetworkSeed(
            name = "MS48",
            community = "mesh.example",
            color = 0xFFFF6400.toInt(),
            bandwidthHz = 250_000,
            spreadFactor = 10,
            frequencyHz = 913_875_000L,
            publicChannelName = "MediumSlow",
            publicChannelPsk = publicChannelDefaultPsk,
        ),
        CanonicalNetworkSeed(
            name = "LF20",
            community = "mesh.example",
            color = 0xFF00C267.toInt(),
            bandwidthHz = 250_000,
            spreadFactor = 11,
            frequencyHz = 906_875_000L,
            publicChannelName = "LongFast",
            publicChannelPsk = publicChannelDefaultPsk,
        ),
    )

    /**
     * Returns the same list instance on every call, not a copy.
     */
    fun getAll(): List<CanonicalNetworkSeed> = all

    /**
     * Match a network against the catalog by radio tuple.
     * The match requires all three (bandwidth, spreadFactor, frequency) to
     * be non-null and equal; otherwise returns null.
     */
    fun match(network: Network): CanonicalNetworkSeed? = all.firstOrNull { seed ->
        val bandwidth = network.bandwidth ?: return@firstOrNull false
        // A null field makes the lambda return false for every seed, so match returns null.
        val spreadFactor = network.spreadFactor ?: return@firstOrNull false
        val frequency = network.frequency ?: return@firstOrNull false
        // For example, bandwidth 250_000, spread factor 11 and frequency 906_875_000 matches LF20.
        bandwidth == seed.bandwidthHz &&
            spreadFactor == seed.spreadFactor &&
            frequency == seed.frequencyHz
    }
}
