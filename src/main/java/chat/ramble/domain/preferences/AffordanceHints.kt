/*
 * Keeps every discoverability-hint decision behind one object, backed by string values in the
 * app-state repository under `hint:` keys. Read side: each public StateFlow observes one key. Some
 * combine it with an hourly clock, so time-based hint styles can change even when nothing is
 * written. Write side: every record or reset call reads the stored value, computes the next one
 * and stores it while holding the single mutex. This keeps concurrent calls from losing updates.
 * The two take methods suspend and return their decision, while the other mutators launch and
 * return at once.
 */
package chat.ramble.domain.preferences

import chat.ramble.domain.model.HintProgress
import chat.ramble.domain.model.HintStyle
import chat.ramble.domain.model.HintTarget
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException

/**
 * Single owner of every discoverability-hint decision in the app. Exposes
 * the time-decaying per-piece [HintStyle] flows and the `hint:`-prefixed state
 * behind one instance, so the hint vocabulary lives in exactly one place.
 *
 * The repository is always injected (never defaulted).
 *
 * **Writes are serialized** through a [Mutex] on an owned scope: two
 * concurrent read-increment-store calls (a burst of messages sent) must not
 * both read the same value and collapse into one increment. Reads stay
 * lock-free and just re-collect.
 */
class AffordanceHints(
    private val appStateRepository: AppStateRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * These limits are compared with counters parsed from stored strings. Changing them also
     * changes whether already-stored counts still show the hint.
     */
    private companion object {
        /** After this many long messages, [longMessageHint] retires for good. */
        const val LONG_MESSAGE_HINT_SENDS = 3

        /** How many times the position-precision note is shown at most. */
        const val POSITION_PRECISION_NOTE_SHOWS = 3

        /**
         * How often [clock] re-emits the current time, so hints age even when
         * no write arrives.
         */
        const val CLOCK_TICK_MS = 3_600_000L
    }

    /** The stepping clock behind the hint style flows. */
    private val clock: Flow<Long> = flow {
        // This emits once right away and then every hour. The combined flows below cannot emit
        // until this first value arrives. It is a cold flow, so each flow that combines with it
        // runs its own loop for as long as the scope lives.
        while (true) {
            emit(currentTimeMs())
            delay(CLOCK_TICK_MS)
        }
    }

    /** The persistence-backed ageing hints. */
    val relayStrip: StateFlow<HintStyle> = styleOf(HintTarget.RELAY_STRIP)
    /**
     * Each of these is built at construction through styleOf. That works only because scope,
     * appStateRepository and clock are declared above them.
     */
    val networkName: StateFlow<HintStyle> = styleOf(HintTarget.NETWORK_NAME)
    val dmName: StateFlow<HintStyle> = styleOf(HintTarget.DM_NAME)
    val activity: StateFlow<HintStyle> = styleOf(HintTarget.ACTIVITY)

    val networkFilter: StateFlow<HintStyle> = styleOf(HintTarget.NETWORK_FILTER)

    /** The map's contact dots; retires once [recordUse] is called for it. */
    val mapContacts: StateFlow<HintStyle> = styleOf(HintTarget.MAP_CONTACTS)

    /** The direct-message discoverable; retires once [recordUse] is called for it. */
    val directs: StateFlow<HintStyle> = styleOf(HintTarget.DIRECTS)

    /**
     * Shown until [LONG_MESSAGE_HINT_SENDS] long messages have been recorded.
     */
    val longMessageHint: StateFlow<Boolean> =
        appStateRepository.observe("hint:longMessagesSent")
            .map { (it?.toIntOrNull() ?: 0) < LONG_MESSAGE_HINT_SENDS }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Whether the live-channel hint is warranted. Resting-state decision
     * ([restingHintShows]): once the user has opened the editor, the hint
     * is never warranted again.
     */
    val liveChannelHint: StateFlow<Boolean> =
        appStateRepository.observe("hint:liveChannelHint")
            .combine(clock) { value, now -> restingHintShows(value, now) }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Whether the cache-toggle hint is warranted. Once the user has touched
     * the toggle the hint is never warranted again.
     */
    val cacheToggleHint: StateFlow<Boolean> =
        appStateRepository.observe("hint:cacheToggleHint")
            .combine(clock) { value, now -> restingHintShows(value, now) }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, false)

    /** Serializes every `hint:` read-modify-write (see class doc). */
    private val writeLock = Mutex()

    /**
     * A null or missing stored value goes through HintProgress.decode the same as any other. The
     * style is recomputed on every repository change and every clock tick. Until the first
     * combined emission arrives, readers see HintStyle.PLAIN. Eagerly sharing keeps the upstream
     * collected for the life of the scope.
     */
    private fun styleOf(target: HintTarget): StateFlow<HintStyle> =
        appStateRepository.observe(target.storageKey)
            .combine(clock) { value, now -> HintProgress.decode(value).styleAt(now) }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, HintStyle.PLAIN)

    /**
     * The live editor was opened — the user explored it on their own, so
     * the hint is never warranted again.
     */
    fun recordChannelEditorOpened() {
        // This returns before the write happens. A reader of liveChannelHint sees the change only
        // after the launched block runs and the repository re-emits.
        write {
            val current = appStateRepository.get("hint:liveChannelHint")
            val next = restingHintAfterUse(current, currentTimeMs())
            appStateRepository.set("hint:liveChannelHint", next)
        }
    }

    /** The user touched the cache toggle — the hint never appears again. */
    fun recordCacheToggled() {
        write {
            val current = appStateRepository.get("hint:cacheToggleHint")
            val next = restingHintAfterUse(current, currentTimeMs())
            appStateRepository.set("hint:cacheToggleHint", next)
        }
    }

    /**
     * Counts a long message sent, capped at [LONG_MESSAGE_HINT_SENDS].
     */
    fun recordLongMessageSent() {
        write {
            // A missing or unparseable value counts as 0. Example: three calls store "1", "2" and
            // "3". A fourth call reads 3 and writes nothing. longMessageHint becomes false once 3
            // is stored, since 3 < 3 fails.
            val current = appStateRepository.get("hint:longMessagesSent")?.toIntOrNull() ?: 0
            if (current < LONG_MESSAGE_HINT_SENDS) {
                appStateRepository.set("hint:longMessagesSent", (current + 1).toString())
            }
        }
    }

    /**
     * Marks the discoverable as used — one atomic read-modify-write per
     * use.
     */
    fun recordUse(target: HintTarget) {
        write {
            // Decode and re-encode happen under the lock. Two rapid uses therefore each build on
            // the other's stored result rather than on the same old value.
            val current = HintProgress.decode(appStateRepository.get(target.storageKey))
            appStateRepository.set(target.storageKey, current.afterUse(currentTimeMs()).encode())
        }
    }

    /**
     * Returns whether the position-precision note should be shown and counts
     * it in one atomic step; `false` once [POSITION_PRECISION_NOTE_SHOWS]
     * notes have been shown or when storage fails.
     */
    suspend fun takePositionPrecisionNote(): Boolean =
        try {
            // This takes the lock directly instead of going through write, because the caller
            // needs the decision returned. Example: a stored "2" is rewritten as "3" and the call
            // returns true. The next call reads 3 and returns false without writing.
            writeLock.withLock {
                val counter = "hint:positionPrecisionNoteShown"
                val count = appStateRepository.get(counter)?.toIntOrNull() ?: 0
                // This returns false from the withLock lambda only, so the lock is still released
                // normally.
                if (count >= POSITION_PRECISION_NOTE_SHOWS) return@withLock false
                appStateRepository.set(counter, (count + 1).toString())
                true
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller stops instead of getting false.
            throw e
        } catch (e: Exception) {
            // If get or set throws, the note is not shown. If set fails, the counter stays where
            // it was.
            false
        }

    /**
     * Returns whether the unobserved-link note should be shown for this
     * launch and advances its stored state in one atomic step
     * ([unobservedLinkNoteStep]); `false` when storage fails.
     */
    suspend fun takeUnobservedLinkNote(): Boolean =
        try {
            writeLock.withLock {
                // unobservedLinkNoteStep works out both the answer for this launch and the value
                // to store next from the current stored value and time.
                val (take, next) = unobservedLinkNoteStep(
                    appStateRepository.get("hint:unobservedLinkNote"),
                    currentTimeMs(),
                )
                // next is stored whether or not take is true, so the state can advance even on
                // launches that show no note.
                appStateRepository.set("hint:unobservedLinkNote", next)
                take
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }

    /**
     * Clears every hint state: the state of every [HintTarget] and the
     * other `hint:` keys.
     */
    fun resetAll() {
        write {
            // The flows observe these keys, so after the deletes they re-emit from a missing
            // value. For the counters, that brings longMessageHint back to true.
            HintTarget.entries.forEach { appStateRepository.delete(it.storageKey) }
            appStateRepository.delete("hint:shortNameForwarding")
            appStateRepository.delete("hint:positionPrecisionNoteShown")
            appStateRepository.delete("hint:longMessagesSent")
            appStateRepository.delete("hint:unobservedLinkNote")
            appStateRepository.delete("hint:liveChannelHint")
            appStateRepository.delete("hint:cacheToggleHint")
        }
    }

    /**
     * The one serialized write path: every `hint:` mutation runs on the
     * owned scope under [writeLock], so increments and resets never
     * interleave into lost updates. Failures other than cancellation are
     * dropped.
     */
    private fun write(block: suspend () -> Unit) {
        // Each mutation runs in its own coroutine on the owned scope, and the caller cannot wait
        // for it. The mutex stops blocks from interleaving, but the order between separate calls
        // is not guaranteed.
        scope.launch {
            try {
                // withLock releases the mutex even when block throws, so one failed write does not
                // stall the writes after it.
                writeLock.withLock { block() }
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets the scope's cancellation end this coroutine. Any
                // other exception is swallowed here, so the caller never learns the write failed.
                throw e
            } catch (e: Exception) {
            }
        }
    }
}

// Pure policy for the shared affordance hints, kept free of any value store;
// the caller supplies the clock and persists the returned state string.

/** How many contextual showings the unobserved link note gets per interval. */
const val UNOBSERVED_LINK_NOTE_SHOWS: Int = 3
const val UNOBSERVED_LINK_NOTE_RETURN_MS: Long = 30L * 86_400_000L

/**
 * Gate for the "tap to observe" linked-timers note (`<shown>:<lastMs>`).
 * Display stops after [UNOBSERVED_LINK_NOTE_SHOWS] contextual showings; the
 * chance comes back one return interval after the last one. Returns the show
 * decision plus the updated state to persist (only an actual show consumes
 * the cap).
 */
fun unobservedLinkNoteStep(raw: String?, nowMs: Long): Pair<Boolean, String> {
    val parts = raw?.split(':')
    val lastMs = parts?.getOrNull(1)?.toLongOrNull()
    var shown = parts?.getOrNull(0)?.toIntOrNull() ?: 0
    if (lastMs != null && nowMs - lastMs >= UNOBSERVED_LINK_NOTE_RETURN_MS) shown = 0
    val willShow = shown < UNOBSERVED_LINK_NOTE_SHOWS
    return willShow to "${if (willShow) shown + 1 else shown}:${if (willShow) nowMs else lastMs ?: nowMs}"
}

/** Lifetime cap for the shared affordance hints (resting chips). */
const val RESTING_HINT_USES: Int = 3

/**
 * After the lifetime cap, the chips earn [RESTING_HINT_USES] more discoveries
 * back once this much time has passed since the last one.
 */
const val RESTING_HINT_RETURN_MS: Long = 60L * 86_400_000L

/** "uses:lastDiscoveryMs" → (uses, lastMs). */
private fun restingHintParts(raw: String?): Pair<Int, Long?> {
    val parts = raw?.split(':')
    return (parts?.getOrNull(0)?.toIntOrNull() ?: 0) to parts?.getOrNull(1)?.toLongOrNull()
}

/** Whether the shared affordance hints may show now, given their raw state. */
fun restingHintShows(raw: String?, nowMs: Long): Boolean {
    val (uses, lastMs) = restingHintParts(raw)
    return uses < RESTING_HINT_USES || (lastMs != null && nowMs - lastMs >= RESTING_HINT_RETURN_MS)
}

/**
 * Updated `uses:lastDiscoveryMs` after a hint was acted on (tapped or dismissed).
 * A use after a full return interval starts a fresh arc; the cap saturates.
 */
fun restingHintAfterUse(raw: String?, nowMs: Long): String {
    val (priorUses, lastMs) = restingHintParts(raw)
    val carried = if (lastMs != null && nowMs - lastMs >= RESTING_HINT_RETURN_MS) 0 else priorUses
    return "${minOf(carried + 1, RESTING_HINT_USES)}:$nowMs"
}
