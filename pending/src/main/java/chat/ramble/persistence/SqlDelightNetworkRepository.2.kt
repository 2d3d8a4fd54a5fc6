/*
 * Converts Network domain objects to and from SQLDelight network rows. upsertNetwork widens Int
 * fields to Long and stores keepSeparate as 1 or 0. toNetworkOrNull narrows them back and reads
 * any nonzero keepSeparate as true.
 */
package chat.ramble.persistence

import chat.ramble.db.NetworkEntity
import chat.ramble.db.NetworkQueries
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol

fun NetworkQueries.upsertNetwork(network: Network) {
    // Arguments are positional, so their order must match the upsert statement's parameters.
    // protocol is stored by enum name so that NodeProtocol.valueOf can read it back.
    upsert(
        network.id,
        network.protocol.name,
        network.name,
        network.color?.toLong(),
        network.bandwidth?.toLong(),
        network.spreadFactor?.toLong(),
        network.frequency,
        network.frequencySlot?.toLong(),
        network.region?.toLong(),
        network.publicChannelName,
        network.publicChannelPsk,
        network.publicChannelSlotIndex.toLong(),
        network.createdAtMs,
        network.community,
        if (network.keepSeparate) 1L else 0L,
        network.baud?.toLong(),
    )
}

/** Maps a row to a [Network]; rows that fail to map (e.g. an unknown protocol) yield `null`. */
fun NetworkEntity.toNetworkOrNull(): Network? =
    try {
        // Long.toInt truncates a stored value outside Int range instead of throwing.
        Network(
            id,
            NodeProtocol.valueOf(protocol),
            name,
            color?.toInt(),
            bandwidth?.toInt(),
            spreadFactor?.toInt(),
            frequency,
            frequencySlot?.toInt(),
            region?.toInt(),
            publicChannelName,
            publicChannelPsk,
            publicChannelSlotIndex.toInt(),
            createdAtMs,
            community,
            keepSeparate != 0L,
            baud?.toInt(),
        )
    } catch (e: Exception) {
        null
    }
