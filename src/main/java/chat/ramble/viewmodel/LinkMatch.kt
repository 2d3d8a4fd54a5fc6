package chat.ramble.viewmodel

/** How a contact matched as a link candidate. */
enum class LinkMatch { BOTH, NAME_ONLY, GRAPH_ONLY, UNMATCHED }
