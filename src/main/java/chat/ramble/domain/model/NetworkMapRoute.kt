package chat.ramble.domain.model

// A route from the selected node towards self as seen in heard paths, and how
// many heard paths share it.
data class NetworkMapRoute(
    val contactIds: List<String>,
    val count: Int,
)
