package chat.ramble.domain.model

import chat.ramble.protocol.aprs.AprsPhg

/** Compact summary of the APRS PHG data carried on this contact.
 *  `null` when none. */
val Contact.aprsPhgSummary: String?
    get() = AprsPhg.parse(aprsPhg)?.summary
