/*
 * Closes a contact sync by clearing the bridge's active flag and then emitting the end frame.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnResult

/** Ends the contact sync, reporting the result's cursor on success and 0 otherwise
 * in the end-of-contacts frame. */
internal fun MeshCoreSlotBridge.finishContactSync(res: RmnResult) {
    contactSyncActive = false
    emit(endOfContacts(if (res.ok) res.contactsCursor.toLong() else 0L))
}
