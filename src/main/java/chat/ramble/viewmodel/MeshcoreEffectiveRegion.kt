/*
 * Returns activeRegion, else sentRegion, else an empty string when isMoved, else null.
 */
package chat.ramble.viewmodel

private suspend fun meshcoreEffectiveRegion(
  activeRegion: String?,
  sentRegion: String?,
  isMoved: Boolean,
): String? = activeRegion ?: sentRegion ?: if (isMoved) "" else null
