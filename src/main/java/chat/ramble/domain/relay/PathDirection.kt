/*
 * Direction of travel along a relay path, inbound or outbound.
 */
package chat.ramble.domain.relay

enum class PathDirection { INBOUND, OUTBOUND }
