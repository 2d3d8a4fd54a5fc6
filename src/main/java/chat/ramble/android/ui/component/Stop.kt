/*
 * Immutable holder for a left value, a right value and a y value.
 */
package chat.ramble.android.ui.component

class Stop(val left: Float, val right: Float, val y: Float)
