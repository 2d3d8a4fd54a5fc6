/*
 * Enumerates the two network view modes, a list and a map.
 */
package chat.ramble.viewmodel

enum class NetworkViewMode { LIST, MAP }
