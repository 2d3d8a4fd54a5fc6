package chat.ramble.domain.preferences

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
    return willShow to "${if (willShow) shown + 1 else shown}:$nowMs"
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
