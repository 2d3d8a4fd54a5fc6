/*
 * Bundles the message, activity and contact lists into HeardSources. When a position is given, it
 * is copied into the self contact; a null contact stays null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message

internal suspend fun heardSourcesFor(
    messages: List<Message>,
    activities: List<ActivityRecord>,
    contacts: List<Contact>,
    contact: Contact?,
    position: GeoPosition?,
): ChatViewModel.HeardSources =
    ChatViewModel.HeardSources(messages, activities, contacts, if (position != null) contact?.copy(position = position) else contact)
