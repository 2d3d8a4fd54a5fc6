/*
 * Builds an id-to-contact map and an id-to-shortLabel map; for duplicate ids the later entry wins.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

internal suspend fun buildContactMaps(list: List<Contact>): Pair<Map<String, Contact>, Map<String, String>> =
    list.associateBy { it.id } to list.associate { it.id to it.shortLabel }
