/*
 * Checks an identity reported by a connected device against the stored identity that has the same
 * private key, and either returns it for the session or defers to the user. reconcile does one of
 * three things: it returns a match, emits a conflict on conflicts, or queues a prompt in
 * pendingSaves. The UI answers prompts with acceptSave or declineSave, and answers conflicts with
 * resolveKeepStored or resolveOverwrite. Pending prompts are matched and removed by private-key
 * content. Declines are persisted in the app-state repository under a key built from the public
 * key or the name.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Decides what to do when a connected device reports an identity.
 *
 * Rules:
 *  • A stored identity with the SAME private key and the same name, shortName and public key
 *    is the same device — return it as-is.
 *  • A stored identity with the SAME private key but different reported metadata: emit an
 *    [IdentityConflict] so the UI can ask the user.
 *  • No stored identity with this private key: queue an [IdentitySavePrompt] so the UI can
 *    ask whether to save it for future connections. The user's decline is remembered, and
 *    one save prompt is pending per candidate at a time (reconnects won't re-prompt).
 *
 * Never writes a default name into the user's identity when saving a new one — the
 * candidate is exactly what the device reported.
 */
class IdentityReconciler(
    private val identityRepository: IdentityRepository,
    private val appStateRepository: AppStateRepository,
) {
    /**
     * Changed only through update, so concurrent reconcile and drop calls each apply their change
     * to the latest list instead of overwriting one another.
     */
    private val _pendingSaves = MutableStateFlow<List<IdentitySavePrompt>>(emptyList())

    /** One entry per unresolved "save this identity?" prompt, oldest first. */
    val pendingSaves: StateFlow<List<IdentitySavePrompt>> = _pendingSaves.asStateFlow()
    /**
     * Replay is zero, so a conflict emitted while nothing collects is never delivered to later
     * collectors. Up to eight conflicts are buffered for slow collectors before emit suspends.
     */
    private val _conflicts = MutableSharedFlow<IdentityConflict>(extraBufferCapacity = 8)

    val conflicts: SharedFlow<IdentityConflict> = _conflicts.asSharedFlow()

    /**
     * Returns the stored identity to use for the session, or null if there is none yet: either
     * the user must resolve a conflict or decide on a save prompt first.
     * [IdentitySavePrompt] is only queued when no stored identity matches and the prompt hasn't
     * been declined before.
     */
    suspend fun reconcile(nodeId: String, candidate: IdentityCandidate): Identity? {
        // 1. Exact private-key match — the device we know belongs to a stored identity.
        val byKey = identityRepository.getByPrivateKey(candidate.privateKey, NodeProtocol.MESHTASTIC)

        if (byKey != null) {
            // Public keys go through publicKeysEqual because ByteArray equality compares
            // references. Two null keys count as equal, and a null key against a non-null key does
            // not.
            val namesMatch = byKey.name == candidate.name &&
                byKey.shortName == candidate.shortName &&
                publicKeysEqual(byKey.publicKey, candidate.publicKey)
            if (namesMatch) return byKey
            // Key kept but reported metadata differs (rename or public-key change).
            _conflicts.emit(
                IdentityConflict(
                    nodeId,
                    byKey,
                    candidate,
                ),
            )
            // Null means no identity is usable yet. The caller must wait until the user picks
            // resolveKeepStored or resolveOverwrite for the emitted conflict.
            return null
        }

        // 2. No stored identity holds this key — prompt the user, unless they declined it before.
        if (appStateRepository.get(declinedKey(candidate)) == null) {
            // Prompts are deduplicated by private-key content. If the same device reconnects under
            // another nodeId, the first prompt stays, along with its original nodeId.
            _pendingSaves.update { list ->
                if (list.none { it.candidate.privateKey.contentEquals(candidate.privateKey) }) {
                    list + IdentitySavePrompt(nodeId, candidate)
                } else {
                    list
                }
            }
        }
        return null
    }

    /** User chose to save the prompted candidate. Safe to call more than once. */
    suspend fun acceptSave(prompt: IdentitySavePrompt): Identity {
        // The prompt is removed before the lookup and upsert. It therefore leaves pendingSaves
        // even if either of those calls throws.
        drop(prompt)
        val candidate = prompt.candidate
        // On a repeat call, this lookup finds the identity saved by the first call and returns it,
        // so no second identity with a new id is created.
        identityRepository.getByPrivateKey(candidate.privateKey, NodeProtocol.MESHTASTIC)?.let { return it }
        val now = currentTimeMs()
        return Identity(
            id = generateUuid(),
            name = candidate.name,
            shortName = candidate.shortName,
            publicKey = candidate.publicKey,
            privateKey = candidate.privateKey,
            createdAtMs = now,
            updatedAtMs = now,
            protocol = NodeProtocol.MESHTASTIC,
        ).also { identityRepository.upsert(it) }
    }

    /** User declined; remember it so this device doesn't prompt again. */
    suspend fun declineSave(prompt: IdentitySavePrompt) {
        drop(prompt)
        // The stored value is the decline time. reconcile only checks whether the key exists and
        // never reads the value.
        appStateRepository.set(declinedKey(prompt.candidate), currentTimeMs().toString())
    }

    /**
     * Removes every pending prompt whose candidate has the same private key, not only this exact
     * prompt object.
     */
    private fun drop(prompt: IdentitySavePrompt) {
        _pendingSaves.update { list ->
            list.filterNot { it.candidate.privateKey.contentEquals(prompt.candidate.privateKey) }
        }
    }

    suspend fun isDeclined(publicKey: ByteArray?): Boolean =
        appStateRepository.get(declinedKey(publicKey, "")) != null

    /**
     * Preferences key marking a declined save prompt. Keyed by public key when the device
     * reports one; otherwise by the name.
     */
    private fun declinedKey(candidate: IdentityCandidate): String = declinedKey(candidate.publicKey, candidate.name)

    private fun declinedKey(publicKey: ByteArray?, name: String): String {
        val devicePart =
            if (publicKey != null) {
                // Produces lowercase hex with two digits per byte, so bytes 0x0A and 0xFF become
                // "0aff". The 0xff mask keeps negative bytes from producing a minus sign.
                publicKey.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
            } else {
                name
            }
        return "identitySaveDeclined:$devicePart"
    }

    /** Keeps the current (stored) identity; returns it for use in the session. */
    suspend fun resolveKeepStored(conflict: IdentityConflict): Identity = conflict.existing

    /**
     * Adopt the device's reported identity. Works in place: updates the stored identity's
     * name, short name and public key under the SAME id.
     */
    suspend fun resolveOverwrite(conflict: IdentityConflict): Identity {
        // Only name, shortName, publicKey and updatedAt change. id, privateKey, protocol and
        // createdAt are kept, so the upsert targets the existing identity's id.
        val candidate = conflict.candidate
        val updated =
            conflict.existing.copy(
                name = candidate.name,
                shortName = candidate.shortName,
                publicKey = candidate.publicKey,
                updatedAtMs = currentTimeMs(),
            )
        identityRepository.upsert(updated)
        return updated
    }

    private fun publicKeysEqual(
        a: ByteArray?,
        b: ByteArray?,
    ): Boolean =
        when {
            a == null && b == null -> true
            a != null && b != null -> a.contentEquals(b)
            else -> false
        }
}
