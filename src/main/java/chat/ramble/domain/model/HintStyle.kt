package chat.ramble.domain.model

/** How far down the ladder a hint sits — filled, outlined, then plain.
 *  Pure labels: the domain picks a style, the UI knows what it looks
 *  like. */
enum class HintStyle { FILLED, OUTLINED, PLAIN }
