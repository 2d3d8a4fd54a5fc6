/*
 * Names the two directions a path can run, left-to-right or right-to-left.
 */
package chat.ramble.android.ui.component

enum class PathDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT }
