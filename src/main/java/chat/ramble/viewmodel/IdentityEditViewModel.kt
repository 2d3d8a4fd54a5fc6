/*
 * Backs a screen that creates or edits one identity, whose private key is handled as text in the
 * format its protocol uses. When an id is given, the stored row is loaded into the identity flow;
 * save re-reads that row, parses the key text and upserts a merged identity, then publishes it and
 * runs the callback. Export validates the same key text but serializes the text as typed. The
 * companion's static helpers pick length, generation and parsing by protocol, and the instance
 * methods call them with the view model's protocol.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.IdentityExportDto
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.protocol.meshcore.MeshCoreIdentityKey
import chat.ramble.util.HexCodec
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import chat.ramble.util.secureRandomBytes
import kotlin.io.encoding.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Create or edit an identity. For an existing identity (`identityId != null`)
 * loads the row; the private key is entered as text in the protocol's format
 * (Base64 for Meshtastic, hex for MeshCore).
 */
class IdentityEditViewModel(
    private val identityId: String?,
    val protocol: NodeProtocol,
    private val identityRepository: IdentityRepository,
) : BaseViewModel() {

    /**
     * Null until the initial load finishes, for a new identity, or when the id has no stored row;
     * set again after every successful save.
     */
    private val _identity = MutableStateFlow<Identity?>(null)
    val identity: StateFlow<Identity?> = _identity.asStateFlow()

    init {
        if (identityId != null) {
            // The load is asynchronous, so the flow may still be null when the form first renders.
            viewModelScope.launch { _identity.value = identityRepository.getById(identityId) }
        }
    }

    fun save(
        name: String,
        shortName: String,
        privateKeyText: String,
        onSaved: (Identity) -> Unit = {},
    ) {
        // Key text that does not parse ends the save with no write and no callback; for APRS this
        // is every input, since parsing always yields null there.
        val bytes = parsePrivateKeyText(privateKeyText, protocol) ?: return
        viewModelScope.launch {
            // The row is read again here rather than taken from the identity flow, so the
            // comparison uses what is stored; an id with no row gives null, and the save then
            // creates a new identity with a fresh UUID and creation time.
            val existing = identityId?.let { identityRepository.getById(it) }
            val now = currentTimeMs()
            // Reuse the stored public key when the key material is unchanged; otherwise clear it.
            val storedPublicKey =
                if (existing != null && existing.privateKey.contentEquals(bytes)) {
                    existing.publicKey
                } else {
                    null
                }
            // For MESHCORE the short name is always stored empty, whatever the form held.
            val identity = Identity(
                id = existing?.id ?: generateUuid(),
                name = name,
                shortName = if (protocol == NodeProtocol.MESHCORE) "" else shortName,
                publicKey = storedPublicKey,
                privateKey = bytes,
                createdAtMs = existing?.createdAtMs ?: now,
                updatedAtMs = now,
                protocol = existing?.protocol ?: protocol, // keep the protocol on edit
            )
            // The write finishes before the state update and the callback, so onSaved always
            // receives an identity that has been persisted.
            identityRepository.upsert(identity)
            _identity.value = identity
            onSaved(identity)
        }
    }

    fun delete(onDeleted: () -> Unit = {}) {
        // For a new identity this does nothing, and onDeleted is never called.
        val id = identityId ?: return
        viewModelScope.launch {
            identityRepository.delete(id)
            onDeleted()
        }
    }

    /**
     * Exports the given identity details (typically the *current form values*, so unsaved edits
     * export too) as a JSON string matching `IdentityExportDto`, or null if the private key text
     * is not valid for the protocol. Exported JSON carries the selected format's private-key string.
     */
    fun exportJson(name: String, shortName: String, privateKeyText: String): String? {
        // Parsing is only a validity check here; the bytes are discarded.
        parsePrivateKeyText(privateKeyText, protocol) ?: return null
        val dto = IdentityExportDto(
            name = name,
            shortName = if (protocol == NodeProtocol.MESHCORE) "" else shortName,
            privateKey = privateKeyText,
            protocol = protocol.name,
        )
        return Json.encodeToString(IdentityExportDto.serializer(), dto)
    }

    fun generatePrivateKeyText(): String = Companion.generatePrivateKeyText(protocol)

    fun isValidPrivateKeyText(text: String): Boolean = Companion.isValidPrivateKeyText(text, protocol)

    fun privateKeyTextLength(): Int = Companion.privateKeyTextLength(protocol)

    companion object {
        // 32 bytes in Base64 with padding take 11 four-character groups, so 44 characters.
        const val PRIVATE_KEY_BASE64_LENGTH = 44
        const val MESHCORE_PRIVATE_KEY_HEX_LENGTH = 128

        fun privateKeyTextLength(protocol: NodeProtocol): Int = when (protocol) {
            NodeProtocol.MESHTASTIC -> PRIVATE_KEY_BASE64_LENGTH
            NodeProtocol.MESHCORE -> MESHCORE_PRIVATE_KEY_HEX_LENGTH
            // APRS has no key text, matching the empty generated text and the parser that rejects
            // everything.
            NodeProtocol.APRS -> 0
        }

        fun generatePrivateKeyText(protocol: NodeProtocol): String = when (protocol) {
            // 32 random bytes encode to exactly 44 characters, so generated text always passes
            // base64ToPrivateKey.
            NodeProtocol.MESHTASTIC -> Base64.encode(secureRandomBytes(32))
            NodeProtocol.MESHCORE -> HexCodec.encode(MeshCoreIdentityKey.generate())
            NodeProtocol.APRS -> ""
        }

        fun isValidPrivateKeyText(text: String, protocol: NodeProtocol): Boolean =
            parsePrivateKeyText(text, protocol) != null

        fun parsePrivateKeyText(text: String, protocol: NodeProtocol): ByteArray? = when (protocol) {
            NodeProtocol.MESHTASTIC -> base64ToPrivateKey(text)
            NodeProtocol.MESHCORE -> MeshCoreIdentityKey.parseValidHex(text)
            NodeProtocol.APRS -> null
        }

        /** Decodes a Base64 private key; returns null unless it yields a 32-byte key. */
        fun base64ToPrivateKey(s: String): ByteArray? {
            // The length check runs before decoding, so a 43-character unpadded key is rejected
            // even when its bytes would be right.
            if (s.length != PRIVATE_KEY_BASE64_LENGTH) return null
            val bytes = try {
                Base64.decode(s)
            } catch (e: IllegalArgumentException) {
                // Malformed Base64 makes decode throw this exception, which becomes a null result
                // instead of propagating.
                return null
            }
            // A 44-character string can still decode to 31, 32 or 33 bytes depending on padding
            // ("==", "=" or none), so only the one-"=" form is accepted.
            return if (bytes.size == 32) {
                bytes
            } else {
                null
            }
        }
    }
}
