/*
 * Tracks how far a hint has faded and stores that as a comma-separated string. Every read goes
 * through decayed, which applies idle weeks without saving them. Because of that, styleAt and
 * afterUse both see the decayed level. Only afterUse returns a value the caller must persist via
 * encode.
 */
package chat.ramble.domain.model

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * A hint's progression, as a pure value: it's stored as the string
 * [encode] produces and handed back to [decode]. Enough uses at a
 * level move it down — filled to outlined, outlined to plain — and a
 * full week unused moves a step back: one level per elapsed week,
 * settled the next time the hint is looked at.
 */
data class HintProgress(
    val level: Int = 0,
    val uses: Int = 0,
    val lastUseMs: Long = 0L,
) {
    /** The level the hint has decayed to by [nowMs] — one back per full
     *  week since the last real use, never below filled. */
    private fun decayed(nowMs: Long): HintProgress {
        // Filled cannot fall further, and a lastUseMs of zero or less means no recorded use, so no
        // decay clock runs.
        if (level == 0 || lastUseMs <= 0L) return this
        // Only whole weeks count, at 604,800,000 ms each: a last use fifteen days ago gives step 2
        // and takes level 2 back to 0, discarding partial uses.
        val step = ((nowMs - lastUseMs) / DECAY_MS).toInt()
        if (step <= 0) return this
        return HintProgress(level = (level - step).coerceAtLeast(0),
            uses = 0, lastUseMs = lastUseMs)
    }

    fun styleAt(nowMs: Long): HintStyle = when (decayed(nowMs).level) {
        0 -> HintStyle.FILLED
        1 -> HintStyle.OUTLINED
        else -> HintStyle.PLAIN
    }

    /** The use that just finished: counts toward moving down, and
     *  restamps the decay clock. */
    fun afterUse(nowMs: Long): HintProgress {
        val here = decayed(nowMs)
        val uses = here.uses + 1
        // At level 0 with one stored use, this use makes two and meets USES_TO_OUTLINE, so the
        // level becomes 1 and uses reset; at MAX_LEVEL the count is capped instead.
        return if (here.level < MAX_LEVEL && uses >= usesToLeave(here.level))
            HintProgress(here.level + 1, 0, nowMs)
        else HintProgress(here.level,
            uses.coerceAtMost(usesToLeave(here.level)), nowMs)
    }

    fun encode(): String = "$level,$uses,$lastUseMs"

    companion object {
        const val MAX_LEVEL = 2
        /** Level 0 (filled) holds through two uses; level 1 (outlined)
         *  holds one. */
        const val USES_TO_OUTLINE = 2
        const val USES_TO_PLAIN = 1
        const val DECAY_MS = 7L * 24 * 3_600_000

        private fun usesToLeave(level: Int) =
            if (level == 0) USES_TO_OUTLINE else USES_TO_PLAIN

        /**
         * A null, a wrong field count or any unparsable number yields a fresh default; parsed
         * fields are clamped rather than rejected.
         */
        fun decode(raw: String?): HintProgress {
            val parts = raw?.split(',') ?: return HintProgress()
            if (parts.size != 3) return HintProgress()
            val level = parts[0].toIntOrNull() ?: return HintProgress()
            val uses = parts[1].toIntOrNull() ?: return HintProgress()
            val last = parts[2].toLongOrNull() ?: return HintProgress()
            return HintProgress(level.coerceIn(0, MAX_LEVEL), uses.coerceIn(0, MAX_LEVEL), last)
        }
    }
}
