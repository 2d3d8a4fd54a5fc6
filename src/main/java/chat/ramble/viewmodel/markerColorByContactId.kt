package chat.ramble.viewmodel

/**
 * Marker colours re-keyed through [idByKey] (key → advert id): each key takes the
 * colour of its advert id in [colors]; a key whose advert id has no colour is dropped.
 */
internal fun markerColorByContactId(
    colors: Map<String, Int>,
    idByKey: Map<String, String>,
): Map<String, Int> =
    idByKey.entries.mapNotNull { (nodeId, advertId) -> colors[advertId]?.let { nodeId to it } }.toMap()
