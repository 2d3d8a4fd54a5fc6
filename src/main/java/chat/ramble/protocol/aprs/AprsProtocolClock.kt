package chat.ramble.protocol.aprs

import chat.ramble.util.currentTimeMs

/** Default clock: the platform's current time in milliseconds. */
internal val aprsProtocolClock: () -> Long = ::currentTimeMs
