/*
 * Gives the view model access to pinned-stack building. Pins, contacts, messages and the position
 * samples keyed by string all pass straight through to buildPinnedStacks unchanged.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactPin
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.PinnedStack
import chat.ramble.domain.model.PositionSample
import chat.ramble.domain.model.buildPinnedStacks

internal fun pinnedStacks(
    pins: List<ContactPin>,
    contacts: List<Contact>,
    messages: List<Message>,
    positions: Map<String, List<PositionSample>>,
): List<PinnedStack> = buildPinnedStacks(pins, contacts, messages, positions)
