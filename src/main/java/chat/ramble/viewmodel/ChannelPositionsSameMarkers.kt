/*
 * Exposes sameMarkers as a function reference under a viewmodel-local name.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.sameMarkers

internal val channelPositionsSameMarkers = ::sameMarkers
