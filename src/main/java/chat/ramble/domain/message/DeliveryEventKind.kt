/*
 * Classifies a DeliveryEvent; deliveryEventText chooses its headline by kind and isActionable
 * tests it for KEY_CONFLICT. Of these kinds, meshtasticDeliveryEventKind only ever yields
 * KEY_UNKNOWN, CANT_DECRYPT, REFUSED and GAVE_UP, from Meshtastic routing codes.
 */
package chat.ramble.domain.message

enum class DeliveryEventKind {
    /** Their radio didn't have our key. */
    KEY_UNKNOWN,

    /** They reached us but couldn't decrypt the message. */
    CANT_DECRYPT,

    /** Any other rejection from the peer. */
    REFUSED,

    /** Our own node gave up after retrying. Concerns the node in
     *  [DeliveryEvent.nodeId], not a sender, unlike the three
     *  peer-refusal kinds above. */
    GAVE_UP,

    /** The node had no key for the peer; Ramble gave it the key it
     *  holds and sent again. Nothing is left to decide. */
    KEY_PUSHED,

    /** The node has no key for the peer and Ramble holds two different
     *  ones. The only kind here that needs a decision: the user has to
     *  choose which key to use. */
    KEY_CONFLICT,
}
