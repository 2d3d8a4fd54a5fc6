package chat.ramble.connection.multinode

/** The companion asked this slot to restart, so the link is ended. */
fun MeshtasticSlotBridge.requestSlotReboot() = endLink("slot reboot requested")
