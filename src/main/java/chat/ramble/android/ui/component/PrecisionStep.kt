package chat.ramble.android.ui.component

/**
 * One precision step: a number of [bits] and its display [label].
 */
internal data class PrecisionStep(val bits: Int, val label: String)
