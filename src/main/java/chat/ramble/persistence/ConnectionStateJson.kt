package chat.ramble.persistence

import kotlinx.serialization.Serializable

/** 1:1 mirror of ConnectionState for JSON serialization. */
@Serializable
data class ConnectionStateJson(
    val type: String,
    val sinceMs: Long? = null,
    val cause: String? = null,
    val requiresRepair: Boolean = false,
)
