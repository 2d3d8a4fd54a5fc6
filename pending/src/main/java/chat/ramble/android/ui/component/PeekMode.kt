/*
 * Declares three modes for a peek: hidden, collapsed, expanded.
 */
package chat.ramble.android.ui.component

internal enum class PeekMode { HIDDEN, COLLAPSED, EXPANDED }
