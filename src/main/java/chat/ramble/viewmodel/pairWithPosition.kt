package chat.ramble.viewmodel

import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.NodeProtocol

/** Pairs the phone endpoint with its own position. */
internal fun pairWithPosition(phone: Pair<String, NodeProtocol>?, own: GeoPosition?) = phone to own
