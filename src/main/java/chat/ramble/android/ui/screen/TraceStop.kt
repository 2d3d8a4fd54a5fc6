/*
 * Describes one stop along a trace, with its optional leg and position.
 */
package chat.ramble.android.ui.screen

import chat.ramble.domain.relay.TraceLeg

internal data class TraceStop(
    val nodeId: String,
    val isTarget: Boolean,
    val leg: TraceLeg?,
    val index: Int,
)
