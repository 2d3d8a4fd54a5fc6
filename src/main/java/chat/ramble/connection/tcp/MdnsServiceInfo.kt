/*
 * Record that discovery emits for each resolved service; ipAddress is nullable.
 */
package chat.ramble.connection.tcp

import chat.ramble.domain.model.NodeProtocol

data class MdnsServiceInfo(
    val host: String,
    val ipAddress: String?,
    val port: Int,
    val name: String,
    val protocol: NodeProtocol
)
