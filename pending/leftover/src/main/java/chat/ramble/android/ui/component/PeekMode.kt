/*
 * Declares three private modes for a peek: hidden, collapsed, expanded.
 */
package chat.ramble.android.ui.component

private enum class PeekMode { HIDDEN, COLLAPSED, EXPANDED }
