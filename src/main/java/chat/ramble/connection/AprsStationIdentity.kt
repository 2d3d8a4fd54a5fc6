/*
 * Bundles an identity with its APRS station record and AX.25 address as one value.
 */
package chat.ramble.connection

import chat.ramble.domain.model.AprsStation
import chat.ramble.domain.model.Identity
import chat.ramble.protocol.aprs.Ax25Address

data class AprsStationIdentity(
    public val identity: Identity,
    public val station: AprsStation,
    public val address: Ax25Address,
)
