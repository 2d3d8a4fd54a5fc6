/*
 * Lists each spot that can show a hint, with the unique string under which its encoded progress is
 * kept.
 */
package chat.ramble.domain.model

/** The places a hint can live; [storageKey] is the key its progress is
 *  stored under. */
enum class HintTarget(val storageKey: String) {
    RELAY_STRIP("hint:relayStrip"),
    NETWORK_NAME("hint:networkName"),
    DM_NAME("hint:dmName"),
    ACTIVITY("hint:activity"),
    NETWORK_FILTER("hint:networkFilter"),
    MAP_CONTACTS("hint:mapContacts"),
    DIRECTS("hint:directs"),
}
