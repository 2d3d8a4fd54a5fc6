package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelMapNode
import chat.ramble.domain.model.sameMarkers

/** Compares two marker lists via [sameMarkers]. */
internal val sameNodeMarkers: (List<ChannelMapNode>, List<ChannelMapNode>) -> Boolean = ::sameMarkers
