/*
 * String keys naming the node settings sections that can be brought into focus.
 */
package chat.ramble.android.ui.screen.nodesettings

/**
 * Focus anchors for the node settings screen.
 */
object NodeSettingsFocus {
    const val CHANNELS = "channels"

    const val SHORT_NAME_FORWARDING = "shortNameForwarding"
}
