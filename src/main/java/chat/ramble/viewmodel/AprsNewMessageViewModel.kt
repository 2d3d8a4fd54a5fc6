/*
 * Supports starting an APRS direct message to a typed callsign. It lists the APRS networks that
 * have an entry in AprsIdentities, checks the callsign, and on start makes sure a contact and its
 * network presence exist before it records a DM route through an APRS node. The networks flow
 * recomputes whenever either source emits, and it keeps its upstream for five seconds after the
 * last subscriber leaves. validationError and start use the same trim and root-locale uppercasing,
 * so the value that passes the check is the value that gets stored.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.util.currentTimeMs
import java.util.Locale
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class AprsNewMessageViewModel(
    private val contactRepository: ContactRepository,
    private val nodeManager: NodeManager,
    networkRepository: NetworkRepository,
    aprsIdentities: AprsIdentities,
) : BaseViewModel() {

    val networks: StateFlow<List<Network>> = combine(
        networkRepository.observeAll(),
        aprsIdentities.byNetwork,
    ) { networks, identityByNetwork ->
        networks.filter { it.protocol == NodeProtocol.APRS && identityByNetwork.containsKey(it.id) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Returns null for usable input, otherwise a message for the user. For example, " k2xap-7 "
     * normalises to K2XAP-7 and passes, while K2XAP-16 fails because the SSID range stops at 15.
     */
    fun validationError(input: String): String? {
        val value = input.trim().uppercase(Locale.ROOT)
        return when {
            value.isEmpty() -> "Enter a callsign, such as K2XAP-7."
            !ADDRESS.matches(value) -> "Use a callsign with an optional SSID from 0 to 15, such as K2XAP-7."
            else -> null
        }
    }

    /**
     * The result carries either a contact id or an error text, never both. The writes run in order
     * so that the presence and the route always refer to a stored contact.
     */
    suspend fun start(networkId: String, input: String): AprsNewMessageResult {
        validationError(input)?.let { return AprsNewMessageResult(null, it) }
        val address = input.trim().uppercase(Locale.ROOT)
        // This is a one-time snapshot of the slots, so a node that connects after this point is
        // not considered.
        val candidates = nodeManager.slots.value
            .mapNotNull { it.node }
            .filter { it.networkId == networkId && it.protocol == NodeProtocol.APRS }
        // Prefer an APRS node whose slot is currently connected.
        val aprsNode = candidates
            .firstOrNull { node -> nodeManager.slots.value.any { it.node?.id == node.id && it.isConnected } }
            ?: candidates.firstOrNull()
            ?: return AprsNewMessageResult(null, "Add an APRS node to this network first.")
        val contactId = Contact.aprsId(address)
        // The contact is inserted only when it is missing, so the stored name and role of a known
        // callsign stay unchanged.
        if (contactRepository.getById(contactId) == null) {
            contactRepository.upsert(Contact(
                id = contactId,
                hexUserId = address,
                longName = address,
                role = ContactRole.APRS_STATION,
                protocol = NodeProtocol.APRS,
                firstSeenMs = currentTimeMs(),
            ))
        }
        if (contactRepository.getPresence(contactId, networkId) == null) {
            // The contact is read back so that the presence is saved alongside the stored record,
            // whether it was created just now or existed earlier.
            val contact = contactRepository.getById(contactId)
                ?: return AprsNewMessageResult(null, "Could not create the contact.")
            contactRepository.upsert(contact, ContactNetworkPresence(contactId, networkId, aprsNode.id))
        }
        // This runs on every call, even when the contact and presence already existed, so the node
        // chosen above becomes the remembered route.
        contactRepository.rememberDmRoute(contactId, networkId, aprsNode.id)
        return AprsNewMessageResult(contactId, null)
    }

    private companion object {
        /**
         * Allows one to six letters or digits, optionally followed by a dash and an SSID from 0 to
         * 15 with no leading zero. K2XAP-7 and N0CALL match, while K2XAP-07 and TOOLONG1 do not.
         */
        val ADDRESS = Regex("""^[A-Z0-9]{1,6}(-([0-9]|1[0-5]))?$""")
    }
}
