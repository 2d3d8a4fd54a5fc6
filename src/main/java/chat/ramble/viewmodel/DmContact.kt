/*
 * Resolves a DM contact, preferring the stored record and otherwise building a placeholder from an
 * orphan thread; null when neither exists.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.OrphanDmThread
import chat.ramble.domain.model.toPlaceholderContact

internal fun dmContact(stored: Contact?, orphanDm: OrphanDmThread?): Contact? = stored ?: orphanDm?.toPlaceholderContact()
