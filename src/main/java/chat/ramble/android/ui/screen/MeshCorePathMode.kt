/*
 * Private two-way choice between LIST and MAP display of a path.
 */
package chat.ramble.android.ui.screen

internal enum class MeshCorePathMode { LIST, MAP }
