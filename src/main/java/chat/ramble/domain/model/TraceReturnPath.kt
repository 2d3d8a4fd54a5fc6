/*
 * A serializable return route whose received SNR defaults to null when not given.
 */
package chat.ramble.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class TraceReturnPath(
    val route: String?,
    val rxSnr: Float? = null,
)
