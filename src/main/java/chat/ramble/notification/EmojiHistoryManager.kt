/*
 * Keeps a tab-joined history of up to 60 used reaction emojis in SharedPreferences and publishes
 * the four top ones as a StateFlow. The flow starts with the defaults, is loaded from storage on
 * an IO coroutine at construction, and is recomputed on every record or clear; recentEmojis reads
 * storage directly.
 */
package chat.ramble.notification

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EmojiHistoryManager(context: Context) {

    companion object {
        private const val PREFS = "emoji_history"
        private const val KEY = "reactionEmojiHistory"
        private const val SEPARATOR = "\t"
        private const val MAX_ENTRIES = 60
        private const val TOP_LIMIT = 4
        private val DEFAULT_EMOJIS = listOf("👍", "❤️", "😂", "😮")
    }

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Starts as the four defaults, since an empty history ranks nothing.
     */
    private val _topEmojis = MutableStateFlow(computeTop(emptyList()))
    val topEmojis: StateFlow<List<String>> = _topEmojis.asStateFlow()

    init {
        // Load stored history off the main thread; only replace the defaults if nothing was recorded meanwhile
        CoroutineScope(Dispatchers.IO).launch {
            val top = computeTop(loadHistory())
            // compareAndSet compares by equality, so it matches a fresh default list unless record
            // has already changed the value.
            _topEmojis.compareAndSet(computeTop(emptyList()), top)
        }
    }

    fun record(emoji: String) {
        if (emoji.isEmpty()) return
        val list = loadHistory().toMutableList()
        list.add(emoji)
        // Drops the oldest entries so only the latest 60 are stored.
        while (list.size > MAX_ENTRIES) list.removeAt(0)
        prefs.edit().putString(KEY, list.joinToString(SEPARATOR)).apply()
        _topEmojis.value = computeTop(list)
    }

    /**
     * Newest first without repeats: history A, B, A gives A, B.
     */
    fun recentEmojis(): List<String> =
        loadHistory().reversed().distinct()

    fun clear() {
        prefs.edit().remove(KEY).apply()
        _topEmojis.value = computeTop(emptyList())
    }

    private fun loadHistory(): List<String> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return raw.split(SEPARATOR).filter { it.isNotEmpty() }
    }

    /**
     * Example: history A, B, A, C, B counts A and B twice with last uses at 2 and 4, giving B, A,
     * C, then 👍 as padding.
     */
    private fun computeTop(history: List<String>): List<String> {
        val freq = HashMap<String, Int>()
        val last = HashMap<String, Int>()
        history.forEachIndexed { i, e ->
            freq[e] = (freq[e] ?: 0) + 1
            last[e] = i
        }
        // Most frequent first, ties broken by most recent use; padded with defaults
        val ranked = freq.keys
            .sortedWith(compareByDescending<String> { freq[it]!! }.thenByDescending { last[it]!! })
            .take(TOP_LIMIT)
            .toMutableList()
        for (emoji in DEFAULT_EMOJIS) {
            if (ranked.size >= TOP_LIMIT) break
            // Defaults already ranked are skipped, so the list never holds duplicates.
            if (emoji !in ranked) ranked.add(emoji)
        }
        return ranked
    }
}
