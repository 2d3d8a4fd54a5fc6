/*
 * Decides whether the APRS public notice still has to be shown; the flag arrives as a nullable
 * string.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol

/** True on APRS unless the notice flag is already "1". */
internal fun needsAprsPublicNotice(
    protocol: NodeProtocol,
    s: String?,
): Boolean {
    return protocol == NodeProtocol.APRS && s != "1"
}
