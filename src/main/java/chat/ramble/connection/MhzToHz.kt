package chat.ramble.connection

import chat.ramble.protocol.meshtastic.MeshtasticPacketParser

/** Converts a frequency in MHz to Hz. */
internal fun mhzToHz(mhz: Float): Long = MeshtasticPacketParser.mhzToHz(mhz)
