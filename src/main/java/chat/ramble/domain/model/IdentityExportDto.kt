package chat.ramble.domain.model

import kotlinx.serialization.Serializable

/**
 * Identity payload for share codes and QR exports.
 *
 * **Security:** [privateKey] holds the identity's private key in its
 * export form. Never share a code containing this field with anyone you do
 * not trust with the associated identity and its contacts.
 */
@Serializable
data class IdentityExportDto(
    val name: String,
    val shortName: String,
    val privateKey: String,
    val protocol: String = "MESHTASTIC",
)
