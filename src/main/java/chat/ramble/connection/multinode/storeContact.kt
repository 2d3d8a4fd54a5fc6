/*
 * Updates the bridge's contact, favourite and advert maps under one hex id, then acknowledges.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnContact

/** Store the contact under its 6-byte key prefix and update the favourites. The given advert
 * is kept where no advert with a position is known, with the newer of the two timestamps. */
internal fun MeshCoreSlotBridge.storeContact(
    key: ByteArray,
    contact: RmnContact,
    favourite: Boolean,
    app: MeshCoreSlotBridge.Advert,
) {
    // The key needs at least 6 bytes, or copyOfRange throws.
    val id = key.copyOfRange(0, 6).hex()
    contacts[id] = contact
    if (favourite) favourites.add(id) else favourites.remove(id)
    val known = adverts[id]
    // A stored advert at 0,0 counts as having no position.
    if (known == null || (known.latE6 == 0 && known.lonE6 == 0)) {
        // Known ts 500 and app ts 300 store 500, so the timestamp never moves back.
        adverts[id] = app.copy(ts = maxOf(app.ts, known?.ts ?: 0L))
    }
    emit(ok())
}
