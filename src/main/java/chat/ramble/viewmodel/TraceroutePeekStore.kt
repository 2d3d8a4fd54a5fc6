/*
 * Keeps a list of traceroute peek items in a state flow and moves each one from in-flight to
 * resolved or expired. Every change goes through update, which ignores unchanged lists and
 * otherwise re-arms a single timer. The init pipeline watches recent activity for the contacts
 * with in-flight peeks and sends outgoing traceroute records back through update. The activity
 * subscription restarts only when the set of in-flight contact ids changes, so a second peek for a
 * contact already being watched does not resubscribe.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.TraceroutePeekItem
import chat.ramble.domain.model.TraceroutePeekRecord
import chat.ramble.domain.model.TraceroutePeekStatus
import chat.ramble.domain.model.addTraceroutePeek
import chat.ramble.domain.model.expireTraceroutePeeks
import chat.ramble.domain.model.resolveTraceroutePeeks
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Owns the transient traceroute peeks. A peek is in-flight from [begin]
 * until a recent outgoing TRACEROUTE record for its contact resolves it, or
 * until the 90-second timeout expires it.
 *
 * The recent activity of every contact with an in-flight peek is observed;
 * whenever it changes, the outgoing TRACEROUTE records are handed to
 * `resolveTraceroutePeeks`. Expiry runs from a one-shot timer that is
 * re-armed after every change, so the timeout still fires when no new
 * activity arrives.
 */
class TraceroutePeekStore(
    private val activityRepository: ActivityRepository
) : BaseViewModel() {

    /**
     * Only update writes this; outside code reads peeks.
     */
    private val _peeks = MutableStateFlow<List<TraceroutePeekItem>>(emptyList())
    val peeks: StateFlow<List<TraceroutePeekItem>> = _peeks.asStateFlow()

    /** The one-shot 90-second timeout for the current in-flight set. */
    private var expiryJob: Job? = null

    /** Counter so two peeks born in the same millisecond still get
     *  distinct ids. */
    private var seq = 0L

    init {
        viewModelScope.launch {
            // Removing duplicates and sorting make the id set independent of order, so
            // distinctUntilChanged lets a set through only when the in-flight contacts really
            // change. For example, [b, a, a] and [a, b] both map to [a, b].
            _peeks
                .map { list ->
                    list.filter { it.isInFlight }
                        .map { it.contact.id }
                        .distinct()
                        .sorted()
                }
                .distinctUntilChanged()
                .flatMapLatest { contactIds ->
                    if (contactIds.isEmpty()) {
                        // When nothing is in flight, an empty record list is still emitted, so the
                        // collector calls resolve with no records.
                        flowOf(emptyList<ActivityRecord>())
                    } else {
                        // combine emits nothing until every contact's feed has emitted once, then
                        // emits the merged records again whenever any feed changes.
                        combine(
                            contactIds.map {
                                activityRepository.observeRecentForContact(it, 60)
                            }
                        ) { feedsPerContact ->
                            feedsPerContact.toList().flatten()
                        }
                    }
                }
                .map { records ->
                    records.mapNotNull { record ->
                        val fromContactId = record.fromContactId
                        // Records of other packet types, incoming records and records without a
                        // sender id are dropped. The sender id becomes the peek record's contact
                        // id.
                        if (record.packetType == ActivityType.TRACEROUTE &&
                            record.isOutgoing &&
                            fromContactId != null
                        ) {
                            TraceroutePeekRecord(
                                id = record.id,
                                contactId = fromContactId,
                                timestampMs = record.timestampMs,
                                roundTripMs = record.roundTripMs
                            )
                        } else {
                            null
                        }
                    }
                }
                .flowOn(Dispatchers.Default)
                .collect { outgoing ->
                    update { list -> resolveTraceroutePeeks(list, outgoing, currentTimeMs()) }
                }
        }
    }

    /** Adds an in-flight peek for [contact]. */
    fun begin(contact: Contact, placeholderActivityId: String? = null) {
        val now = currentTimeMs()
        // The id joins the contact id, the start time and the seq counter, so contact c1 at 1000
        // with seq 3 gives trpeek:c1:1000:3. activityId starts out equal to the placeholder id.
        val item = TraceroutePeekItem(
            id = "trpeek:${contact.id}:$now:${seq++}",
            contact = contact,
            startedAtMs = now,
            status = TraceroutePeekStatus.IN_FLIGHT,
            placeholderActivityId = placeholderActivityId,
            activityId = placeholderActivityId
        )
        update { addTraceroutePeek(it, item) }
    }

    /** Dismisses the peek once it is no longer in flight. */
    fun open(item: TraceroutePeekItem) {
        // An in-flight peek stays in the list, so it can still be resolved or expired.
        if (item.isInFlight) return

        dismiss(item)
    }

    fun dismiss(item: TraceroutePeekItem) {
        // Matching is by id, so a stale copy of the item still removes the current entry.
        update { list -> list.filter { it.id != item.id } }
    }

    fun clear() {
        update { emptyList() }
    }

    private fun update(transform: (List<TraceroutePeekItem>) -> List<TraceroutePeekItem>) {
        val updated = transform(_peeks.value)
        // An equal list stops here, with no state emission and no timer restart. A resolve that
        // returns an equal list leaves the running timeout alone.
        if (updated == _peeks.value) return
        _peeks.value = updated
        rearmExpiry()
    }

    /**
     * Arm (or re-arm) a one-shot 90-second timeout for the earliest still
     * in-flight start. Call after every mutation so the timer always tracks
     * the current set.
     */
    private fun rearmExpiry() {
        // The previous timer is always cancelled first. If no peek is in flight, no new timer is
        // armed.
        expiryJob?.cancel()
        val earliestStart = _peeks.value
            .filter { it.isInFlight }
            .minOfOrNull { it.startedAtMs }
            ?: return
        // The wait is the earliest start plus 90 000 ms minus now, never below zero. A start at 10
        // 000 with now at 95 000 gives 5 000 ms; with now at 120 000 it gives 0, so the timer
        // fires at once.
        val wait = (earliestStart + 90_000L - currentTimeMs())
            .coerceAtLeast(0L)
        expiryJob = viewModelScope.launch {
            delay(wait)
            // This goes through update, so if expiry changes the list, a new timer is armed for
            // the earliest remaining in-flight peek.
            update { list -> expireTraceroutePeeks(list, currentTimeMs()) }
        }
    }
}
