/*
 * Wraps one contact in a change record with its cursor, deletion flag and seq, storing the contact
 * as a nested message. Decoding mirrors RmnContact.read: fields fold into copies, and unknown ones
 * are skipped.
 */
package chat.ramble.protocol.multinode

/**
 * One contact change message. [cursor] is the version-counter value the contact was last
 * modified at; [removed] = true marks the contact as deleted; [seq] is a separate ordering
 * counter.
 */
data class RmnContactUpdate(
    val cursor: Long,
    val contact: RmnContact,
    val removed: Boolean = false,
    val seq: Long = 0L,
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, cursor)
        // The contact goes inside field 2 as a nested message, and read passes those bytes back to
        // RmnContact.read.
        w.message(2) { contact.write(this) }
        w.bool(3, removed)
        w.uint(4, seq)
    }

    companion object {
        fun read(b: ByteArray): RmnContactUpdate {
            // If field 2 is absent, the result carries this placeholder contact with slotUid 0.
            var u = RmnContactUpdate(cursor = 0, contact = RmnContact(slotUid = 0))
            val r = RmnReader(b)
            while (true) {
                val field = r.next()
                if (field < 0) break
                u = when (field) {
                    1 -> u.copy(cursor = r.varint())
                    2 -> u.copy(contact = RmnContact.read(r.bytes()))
                    3 -> u.copy(removed = r.bool())
                    4 -> u.copy(seq = r.varint())
                    else -> { r.skip(); u }
                }
            }
            return u
        }
    }
}
