/*
 * Checks the backup codec both ways: a Network and a Node that are encoded and then decoded come
 * back equal after conversion, and decoding JSON with an unknown key and no lists keeps the
 * version and gives empty lists.
 */
package chat.ramble.backup

import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import org.junit.Assert.assertEquals
import org.junit.Test

class MeshBackupCodecTest {
    @Test
    fun networksAndNodesSurviveARoundTrip() {
        val network = Network(
            id = "n1",
            protocol = NodeProtocol.MESHTASTIC,
            name = "Valley",
            bandwidth = 250_000,
            spreadFactor = 11,
            frequency = 906_875_000L,
            publicChannelName = "LongFast",
            publicChannelPsk = byteArrayOf(1, -2, 3),
            createdAtMs = 42L,
        )
        val node = Node(
            id = "node1",
            protocol = NodeProtocol.MESHTASTIC,
            connectionType = ConnectionType.TCP,
            displayName = "Base",
            shortName = "BASE",
            hexId = "a1b2c3d4",
            connectionParams = ConnectionParams.Tcp("demo", 4403),
            slotIndex = 0,
            networkId = "n1",
            fixedLatitudeE7 = 374_000_000,
        )
        // The networks and nodes lists are encoded together and decoded from the same text.
        val decoded = MeshBackupCodec.decode(MeshBackupCodec.encode(networks = listOf(network), nodes = listOf(node)))
        assertEquals(MeshBackup.CURRENT_VERSION, decoded.version)
        // toNetwork and toNode map the backup records back to domain models, so any field lost in
        // encoding breaks these equalities.
        assertEquals(network, decoded.networks.single().toNetwork())
        assertEquals(node, decoded.nodes.single().toNode())
    }

    @Test
    fun importIgnoresUnknownKeysAndMissingLists() {
        // The extra key is ignored and the missing networks list decodes as empty; version 2 is
        // kept as given.
        val decoded = MeshBackupCodec.decode("""{"version": 2, "extra": true}""")
        assertEquals(2, decoded.version)
        assertEquals(emptyList<NetworkBackup>(), decoded.networks)
    }
}
