package chat.ramble.android.ui.screen

/**
 * Hint for the contact detail screen's Path tab about which section to bring into view.
 */
object PathTabHint {
    /** Subject contact id whose Path tab should scroll to its traces section. */
    var tracesFor: String? = null

    /** Node id whose Meshtastic traceroute section should be scrolled into view. */
    var meshtasticTraceFor: String? = null
}
