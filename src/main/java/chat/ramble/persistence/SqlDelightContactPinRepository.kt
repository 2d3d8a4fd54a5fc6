package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.ContactPinEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.ContactPin
import chat.ramble.domain.model.PinType
import chat.ramble.domain.repository.ContactPinRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Contact-pin repository. Reactive reads are deduplicated. Unknown persisted pin types are dropped at the mapping
 * boundary rather than thrown.
 */
class SqlDelightContactPinRepository(private val db: RambleDatabase) : ContactPinRepository {

    /**
     * mapNotNull drops unmapped rows, so an emitted list can be shorter than the underlying table.
     */
    override fun observeAll(): Flow<List<ContactPin>> =
        db.contactPinQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.mapNotNull(::toDomain) }
            .distinctUntilChanged()

    override fun observeForContact(contactId: String): Flow<List<ContactPin>> =
        db.contactPinQueries.selectByContact(contactId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.mapNotNull(::toDomain) }
            .distinctUntilChanged()

    override suspend fun setPins(contactId: String, type: PinType, conversationKeys: Set<String>) {
        // For example, with existing keys {a, b}, requested {b, c} and type X, the transaction
        // deletes a, ensures c, then sets X on b and c.
        db.transaction {
            // Drop the pins no longer selected...
            db.contactPinQueries.selectByContact(contactId).executeAsList()
                .forEach { row ->
                    if (row.conversationKey !in conversationKeys) {
                        // An empty conversationKeys set deletes every pin the contact has.
                        db.contactPinQueries.deleteOne(contactId, row.conversationKey)
                    }
                }
            // ...ensure the selected, then set the contact's single type on every pin.
            conversationKeys.forEach { key ->
                db.contactPinQueries.ensure(contactId, key, type.name)
            }
            // This runs last so that kept rows and newly ensured rows both end up with the given
            // type.
            db.contactPinQueries.setType(type.name, contactId)
        }
    }

    /**
     * hiddenAtMs is passed through unchanged, so null is stored as null; this is a single
     * statement with no transaction.
     */
    override suspend fun setHidden(contactId: String, conversationKey: String, hiddenAtMs: Long?) {
        db.contactPinQueries.setHidden(
            hiddenAtMs = hiddenAtMs,
            contactId = contactId,
            conversationKey = conversationKey,
        )
    }

    private fun toDomain(entity: ContactPinEntity): ContactPin? {
        // Matching is on the exact, case-sensitive enum name, and an unknown name yields null
        // rather than an exception from valueOf.
        val pinType = PinType.entries.firstOrNull { it.name == entity.pinType } ?: return null
        return ContactPin(
            contactId = entity.contactId,
            conversationKey = entity.conversationKey,
            type = pinType,
            hiddenAtMs = entity.hiddenAtMs,
        )
    }
}
