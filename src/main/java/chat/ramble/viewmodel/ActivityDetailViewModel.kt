/*
 * Loads one activity record once, when the view model is created, and exposes it to a detail
 * screen together with the sender's name and the user's temperature unit. A single init coroutine
 * fetches the row and publishes it. Only after that does it look up the contact, and only for
 * incoming rows that carry a sender id. Both flows start as null, so the screen sees null until
 * the load finishes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ContactRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Detail screen for one activity-log entry: reads the row by id and resolves the sender's display
 * name. An unknown id leaves [record] null.
 */
class ActivityDetailViewModel(
    private val activityId: String,
    private val activityRepository: ActivityRepository,
    private val contactRepository: ContactRepository,
    unitPreferences: UnitPreferences,
) : BaseViewModel() {

    private val _record = MutableStateFlow<ActivityRecord?>(null)
    val record: StateFlow<ActivityRecord?> = _record.asStateFlow()

    private val _senderName = MutableStateFlow<String?>(null)

    /** Sender's contact display name; falls back to the contact id's tail, or null for own entries. */
    val senderName: StateFlow<String?> = _senderName.asStateFlow()

    /**
     * Exposes the preference flow itself, so a unit change reaches the screen without this class
     * reading it again.
     */
    val temperatureUnit: StateFlow<TemperatureUnit> = unitPreferences.temperatureUnit

    init {
        viewModelScope.launch {
            val row = activityRepository.getById(activityId)
            // Set before the contact lookup, so the entry can render while the name is still null.
            _record.value = row
            val senderId = row?.fromContactId
            if (row != null && !row.isOutgoing && senderId != null) {
                // With no stored contact, the id's text after its last colon is used, so "x:abcd"
                // gives "abcd"; an id without a colon is used whole.
                _senderName.value = contactRepository.getById(senderId)?.displayName
                    ?: senderId.substringAfterLast(":")
            }
        }
    }
}
