/*
 * Holds one network's settings as a serializable backup record, identified by id and protocol.
 */
package chat.ramble.backup

import chat.ramble.domain.model.NodeProtocol
import kotlinx.serialization.Serializable

/**
 * Every property except id and protocol has a default, so kotlinx.serialization treats the others
 * as optional when decoding and fills absent ones from the defaults.
 */
@Serializable
data class NetworkBackup(
    val id: String,
    val protocol: NodeProtocol,
    val name: String = "",
    val color: Int? = null,
    val bandwidth: Int? = null,
    val spreadFactor: Int? = null,
    val frequency: Long? = null,
    val frequencySlot: Int? = null,
    val region: Int? = null,
    val publicChannelName: String = "",
    val publicChannelPskBase64: String? = null,
    val publicChannelSlotIndex: Int = 0,
    val createdAtMs: Long = 0,
    val community: String = "",
    val keepSeparate: Boolean = false,
    val baud: Int? = null,
)
