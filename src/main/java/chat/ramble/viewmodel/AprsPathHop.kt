/*
 * Holds one callsign together with a Contact that may be null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

data class AprsPathHop(val callsign: String, val contact: Contact?)
