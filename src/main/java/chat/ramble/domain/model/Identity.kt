/*
 * Models a local identity whose private key is stored as raw bytes and formatted per protocol. The
 * companion's generate builds new identities with fresh random or MeshCore-specific keys and no
 * public key. toExportDto turns an identity into the serializable share-code payload using
 * privateKeyDisplay. Because key fields are byte arrays, equals and hashCode are overridden to
 * compare contents, which keeps the data class usable in sets and maps.
 */
package chat.ramble.domain.model

import chat.ramble.protocol.meshcore.MeshCoreIdentityKey
import chat.ramble.util.HexCodec
import chat.ramble.util.PublicKeyDisplay
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import chat.ramble.util.secureRandomBytes
import kotlin.io.encoding.Base64

data class Identity(
    val id: String,
    val name: String,
    val shortName: String,
    val publicKey: ByteArray?,
    val privateKey: ByteArray,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val protocol: NodeProtocol,
) {
    /**
     * Returns an empty string instead of null when the display helper produces nothing, so UI
     * callers need no null check.
     */
    val publicKeyDisplay: String get() =
        PublicKeyDisplay.full(publicKey, protocol).orEmpty()

    /**
     * Private-key export string in the right format for the protocol:
     *  - Meshtastic: Base64 of the stored key.
     *  - MeshCore: hex of the stored key.
     *  - APRS: empty.
     */
    val privateKeyDisplay: String get() = when (protocol) {
        NodeProtocol.MESHTASTIC -> Base64.encode(privateKey)
        NodeProtocol.MESHCORE -> HexCodec.encode(privateKey)
        NodeProtocol.APRS -> ""
    }

    /**
     * Stores the protocol as its enum name, so importers must match that exact string; for APRS
     * the exported private key is empty because privateKeyDisplay yields no text.
     */
    fun toExportDto(): IdentityExportDto = IdentityExportDto(
        name = name,
        shortName = shortName,
        privateKey = privateKeyDisplay,
        protocol = protocol.name,
    )

    @Suppress("MagicNumber")
    companion object {
        /** Meshtastic private-key seed length, in bytes. */
        const val PRIVATE_KEY_BYTES: Int = 32

        /** MeshCore stored private-key length, in bytes. */
        const val MESHCORE_PRIVATE_KEY_BYTES: Int = 64

        /** APRS-IS auto-generated identity key length, in bytes. */
        const val APRS_SEED_BYTES: Int = 32

        /** Expected stored private-key length for a freshly-generated
         *  identity of [protocol]. */
        fun privateKeyBytes(protocol: NodeProtocol): Int = when (protocol) {
            NodeProtocol.MESHTASTIC -> PRIVATE_KEY_BYTES
            NodeProtocol.MESHCORE -> MESHCORE_PRIVATE_KEY_BYTES
            NodeProtocol.APRS -> PRIVATE_KEY_BYTES
        }

        /**
         * Factory for freshly-generated identities on the given
         * protocol. Meshtastic and APRS get 32 random bytes as the
         * private key, MeshCore gets a key from [MeshCoreIdentityKey].
         * Only Meshtastic keeps the given short name; the others get an
         * empty one. The public key is left unset.
         */
        @Suppress("MagicNumber")
        fun generate(
            protocol: NodeProtocol,
            name: String = "",
            shortName: String = "",
        ): Identity {
            // One timestamp feeds both createdAtMs and updatedAtMs, so a fresh identity reads as
            // never modified.
            val now = currentTimeMs()
            val id = generateUuid()
            // Exhaustive when over the protocol enum: adding a protocol fails compilation here
            // until its short-name rule is chosen.
            val resolvedShortName = when (protocol) {
                NodeProtocol.MESHTASTIC -> shortName
                NodeProtocol.APRS -> ""
                NodeProtocol.MESHCORE -> ""
            }
            val priv: ByteArray = when (protocol) {
                NodeProtocol.MESHTASTIC -> secureRandomBytes(PRIVATE_KEY_BYTES)
                NodeProtocol.MESHCORE -> MeshCoreIdentityKey.generate()
                NodeProtocol.APRS -> secureRandomBytes(PRIVATE_KEY_BYTES)
            }
            // publicKey is left null, which is why equals and hashCode treat that field as
            // nullable.
            return Identity(
                id = id,
                name = name,
                shortName = resolvedShortName,
                publicKey = null,
                privateKey = priv,
                createdAtMs = now,
                updatedAtMs = now,
                protocol = protocol,
            )
        }
    }

    /**
     * A data class's generated equals would compare the arrays by reference, so two identities
     * with identical key bytes would differ; this version compares array contents instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Identity) return false
        return id == other.id &&
            name == other.name &&
            shortName == other.shortName &&
            publicKey.contentEqualsNullable(other.publicKey) &&
            privateKey.contentEquals(other.privateKey) &&
            createdAtMs == other.createdAtMs &&
            updatedAtMs == other.updatedAtMs &&
            protocol == other.protocol
    }

    /**
     * Mirrors equals field for field with the usual multiplier of 31, so identities equal by
     * content hash alike; a null public key contributes 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + shortName.hashCode()
        result = 31 * result + (publicKey?.contentHashCode() ?: 0)
        result = 31 * result + privateKey.contentHashCode()
        result = 31 * result + createdAtMs.hashCode()
        result = 31 * result + updatedAtMs.hashCode()
        result = 31 * result + protocol.hashCode()
        return result
    }
}
