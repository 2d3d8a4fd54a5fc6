/*
 * Removes chosen kinds of a contact's stored history through the view model's repositories,
 * running each suspend call in turn and then reporting completion. Each metric flag also removes
 * the matching telemetry activity. The locations flag also clears the contact's current position
 * and its POSITION activity entries. Removing messages leaves activity entries alone.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityType

/** Deletes the selected kinds of stored data for the contact, then calls [onDone]. */
internal suspend fun purgeContactData(
    model: ContactDetailViewModel,
    purgeDeviceMetrics: Boolean,
    purgeEnvironment: Boolean,
    purgeLocations: Boolean,
    purgeMessages: Boolean,
    onDone: () -> Unit,
) {
    // Only POSITION can enter this set, so when purgeLocations is false, an empty set goes to the
    // activity deletion below.
    val activityTypes = buildSet {
        if (purgeLocations) add(ActivityType.POSITION)
    }
    if (purgeDeviceMetrics) {
        model.deviceMetricsHistoryRepository.deleteForContact(model.contactId)
    }
    if (purgeEnvironment) {
        model.environmentMetricsHistoryRepository.deleteForContact(model.contactId)
    }
    // Runs even when both metric flags are false, with the flags passed on unchanged.
    model.activityRepository.deleteTelemetryForContact(
        model.contactId,
        purgeDeviceMetrics,
        purgeEnvironment,
    )
    if (purgeLocations) {
        model.positionHistoryRepository.deleteForContact(model.contactId)
        model.contactRepository.clearPosition(model.contactId)
    }
    if (purgeMessages) {
        model.messageRepository.deleteForContact(model.contactId)
    }
    model.activityRepository.deleteForContact(
        model.contactId,
        activityTypes,
    )
    // Runs only after every deletion returns; if any call throws, it is skipped.
    onDone()
}
