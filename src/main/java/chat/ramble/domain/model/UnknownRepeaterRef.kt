/*
 * Names a MeshCore repeater that no advert has identified, by the hex prefix it leaves in paths on
 * one network. Its trace contact id ("mc:unk:<network>:<hex>") round-trips through
 * fromTraceContactId, so a trace sent to it can be traced back to the reference.
 */
package chat.ramble.domain.model

import java.util.Locale

data class UnknownRepeaterRef(
    val networkId: String,
    val prefix: String,
) {
    /** A trace needs at least 2 bytes (4 hex characters); a 1-byte prefix has no target. */
    val traceTargetHex: String?
        get() = prefix.lowercase(Locale.ROOT).takeIf { it.length >= 4 }

    val id: String get() = Contact.unknownRepeaterId(networkId, prefix)

    val label: String get() = "[${prefix.uppercase(Locale.ROOT)}]"

    /** The contact a trace to this repeater is sent to, or null when it cannot be traced. */
    fun traceContact(): Contact? {
        val target = traceTargetHex ?: return null
        return Contact(
            id = Contact.unknownRepeaterId(networkId, target),
            hexUserId = target,
            role = ContactRole.REPEATER,
            protocol = NodeProtocol.MESHCORE,
        )
    }

    companion object {
        /** Parses a trace contact id built by [Contact.unknownRepeaterId]; null for any other id. */
        fun fromTraceContactId(contactId: String?): UnknownRepeaterRef? {
            if (!Contact.isUnknownRepeaterId(contactId)) return null
            val rest = contactId!!.removePrefix(Contact.UNKNOWN_REPEATER_ID_PREFIX)
            val networkId = rest.substringBeforeLast(':', "")
            val hex = rest.substringAfterLast(':')
            if (networkId.isEmpty() || hex.isEmpty()) return null
            return UnknownRepeaterRef(networkId, hex.lowercase(Locale.ROOT))
        }
    }
}
