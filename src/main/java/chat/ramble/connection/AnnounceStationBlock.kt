/*
 * Asks the APRS protocol to announce the station.
 */
package chat.ramble.connection

import chat.ramble.protocol.aprs.AprsProtocol
import chat.ramble.protocol.aprs.AprsTxStation

internal suspend fun announceStationBlock(
    protocol: AprsProtocol,
    station: AprsTxStation,
) {
    protocol.announceStation()
}
