package chat.ramble.viewmodel

/**
 * The pair to route between, or `null` unless both ids are known and [ready] holds.
 */
internal fun routeEndpoints(
    fromId: String?,
    ready: Boolean,
    toId: String?,
): Pair<String, String>? = if (fromId != null && ready && toId != null) fromId to toId else null
