/*
 * Marks whether a trace hop sits on the outbound or return leg.
 */
package chat.ramble.domain.relay

enum class TraceLeg { OUT, BACK }
