/*
 * Lists the saved identities, optionally narrowed to one protocol, and derives three read-only
 * streams from them: a shareable contact per identity, the identity a target node currently
 * carries, and the identity that matches only that node's key. Each stream is a StateFlow in the
 * view model scope. It starts with the first subscriber and stops five seconds after the last one
 * leaves, and it is recomputed when the repository, node slots or APRS links change. The action
 * methods each launch a coroutine and report back through callbacks, so the work is not finished
 * when the call returns.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.protocol.ContactShareLink
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.util.HexCodec
import chat.ramble.util.NodeNameLimits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Owns an identity list screen. [targetNodeId] is non-null when the screen acts on a particular node
 * (it highlights that node's current identity and can apply another one); otherwise it is null.
 */
class IdentityListViewModel(
    private val targetNodeId: String?,
    val protocolFilter: NodeProtocol?,
    val identityRepository: IdentityRepository,
    private val nodeManager: NodeManager,
    private val aprsIdentities: AprsIdentities,
    val contactRepository: ContactRepository
) : BaseViewModel() {

    /** The identities to list — all of them, or only one protocol's. */
    val identities: StateFlow<List<Identity>> = identityRepository.observeAll()
        .map { all -> all.filter { protocolFilter == null || it.protocol == protocolFilter } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Each listed identity's shareable contact: the contact already known for its key, else one
     * synthesized from the identity itself (MeshCore key, APRS call-sign). An identity whose contact
     * yields no shareable link is left out.
     *
     * Built on [Dispatchers.Default], off the StateFlow's collect context.
     */
    val shareContacts: StateFlow<Map<String, Contact>> = identities
        .map { idents ->
            val contacts = contactRepository.getAll()
            // Contacts are read once each time the identity list emits and are then matched in
            // memory, so a contact saved later shows up only on the next identity-list emission.
            buildMap {
                for (identity in idents) {
                    // An empty key counts as no key, so it neither matches a stored contact nor
                    // produces a synthesized MeshCore contact.
                    val key = identity.publicKey?.takeIf { it.isNotEmpty() }
                    // A stored contact counts only if both its protocol and its key bytes match,
                    // and the first such contact wins when several qualify.
                    val known = key?.let { k ->
                        contacts.firstOrNull { c ->
                            c.protocol == identity.protocol && c.publicKey?.contentEquals(k) == true
                        }
                    }
                    val contact = when (identity.protocol) {
                        // Meshtastic has no fallback, so an identity without a matching stored
                        // contact gets no entry.
                        NodeProtocol.MESHTASTIC -> known
                        // For example, a MeshCore key with no stored contact yields a contact
                        // whose id and address are both the hex encoding of that key, named after
                        // the identity.
                        NodeProtocol.MESHCORE -> known ?: key?.let { k ->
                            val hex = HexCodec.encode(k)
                            Contact(
                                id = hex,
                                publicKey = k,
                                hexUserId = hex,
                                longName = identity.name,
                                protocol = NodeProtocol.MESHCORE
                            )
                        }
                        // APRS contacts are always synthesized from the identity's call-sign.
                        NodeProtocol.APRS -> identity.name.takeIf { it.isNotBlank() }?.let { callsign ->
                            Contact(
                                id = "aprs:$callsign",
                                hexUserId = callsign.uppercase(),
                                protocol = NodeProtocol.APRS
                            )
                        }
                    }
                    // The link is built here only as a test and then discarded, and contacts for
                    // which it returns null are dropped from the map, which is keyed by identity
                    // id.
                    if (contact != null && ContactShareLink.forContact(contact) != null) {
                        put(identity.id, contact)
                    }
                }
            }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** The saved identity currently mirrored onto the [targetNodeId] radio, or null (none / unknown). */
    val currentIdentityId: StateFlow<String?> = combine(
        nodeManager.slots, identities, aprsIdentities.byNetwork
    ) { slots, list, aprsByNetwork ->
        val nodeId = targetNodeId ?: return@combine null
        // APRS has no radio firmware to query — the node's identity is the APRS identity linked to
        // its network.
        val node = slots.firstOrNull { it.node?.id == nodeId }?.node
        // A node missing from the slots leaves node null, which skips this branch and falls
        // through to the protocol lookup below.
        if (node?.protocol == NodeProtocol.APRS) {
            // Null when the node has no network id or no APRS identity is linked to that network.
            return@combine node.networkId?.let { aprsByNetwork[it]?.identity?.id }
        }
        // Without a protocol handle for the node, no current identity can be inferred.
        val proto = nodeManager.getProtocol(nodeId) ?: return@combine null
        proto.meshtastic?.let { mt ->
            val sec = mt.cachedSecuritySection() ?: return@combine null
            // A missing cached security section or private key gives null, and a match compares
            // private key bytes exactly.
            val priv = DeviceConfigSerializer.readSecurityPrivateKey(sec) ?: return@combine null
            return@combine list.firstOrNull { it.privateKey.contentEquals(priv) }?.id
        }
        // MeshCore: infer from the radio's self pubkey and device name.
        proto.meshcore?.let { mc ->
            val pub = mc.selfPublicKey() ?: return@combine null
            // Both key and name must match, so a radio whose name has drifted yields null here
            // even when its key is saved.
            return@combine list.firstOrNull {
                it.publicKey?.contentEquals(pub) == true &&
                    NodeNameLimits.meshCoreNameMatches(it.name, mc.selfDeviceName())
            }?.id
        }
        // Reached when the handle offers neither a Meshtastic nor a MeshCore side.
        null
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The saved identity the node's key matches (its self public key), even when its name has drifted
     * from the saved entry. [currentIdentityId] (name+key) misses that case. Null when no saved
     * identity matches.
     */
    val keyIdentityId: StateFlow<String?> = combine(
        nodeManager.slots, identities
    ) { _, list ->
        val nodeId = targetNodeId ?: return@combine null
        // Slots are combined only to trigger recomputation and their values are ignored. Only the
        // MeshCore side supplies a key here, so for other protocols this stream stays null.
        val pub = nodeManager.getProtocol(nodeId)?.meshcore?.selfPublicKey()
            ?: return@combine null
        // Protocol and name are ignored, and the first identity with equal key bytes wins.
        list.firstOrNull { it.publicKey?.contentEquals(pub) == true }?.id
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** SSIDs already used by an APRS identity. */
    val usedAprsSsids: StateFlow<Set<Int>> = aprsIdentities.all
        .map { identities -> identities.map { it.station.ssid }.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /** Mirror [identityId] onto the node. [onError] receives the failure message, or null on success. */
    fun applyIdentityToNode(nodeId: String, identityId: String, onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            val failure = nodeManager.applyIdentity(nodeId, identityId).exceptionOrNull()
            // Null signals success, and a failure without a message gets a fixed fallback text.
            onError(failure?.let { it.message ?: "The node did not take the identity." })
        }
    }

    fun deleteIdentity(id: String) {
        viewModelScope.launch {
            // APRS identities are removed through aprsIdentities and all others through the
            // repository, and an unknown id takes the repository branch.
            val identity = identityRepository.getById(id)
            if (identity?.protocol == NodeProtocol.APRS) aprsIdentities.delete(id)
            else identityRepository.delete(id)
        }
    }

    /**
     * Create an APRS identity for [ssid]. Returns the new identity, or the failure message, through
     * [onResult].
     */
    fun createAprsIdentity(
        ssid: Int,
        onResult: (Identity?, String?) -> Unit
    ) {
        viewModelScope.launch {
            val result = aprsIdentities.create(ssid)
            // A failure passes its message, which may itself be null, with a null identity, while
            // success passes the identity and a null message.
            result.exceptionOrNull().let {
                if (it == null) onResult(result.getOrNull(), null)
                else onResult(null, it.message)
            }
        }
    }

    /**
     * Generate a fresh keypair of the selected [protocol] and save it locally.
     */
    fun createNewIdentity(
        protocol: NodeProtocol,
        name: String = "",
        shortName: String = "",
        onCreated: (Identity) -> Unit = {}
    ) {
        viewModelScope.launch {
            val fresh = Identity.generate(protocol, name, shortName)
            // The identity is saved before the callback runs, so onCreated receives an identity
            // that is already stored and will appear in the identities stream.
            identityRepository.upsert(fresh)
            onCreated(fresh)
        }
    }
}
