/*
 * Merges the preset regions with the active region, drops exact duplicates and sorts
 * case-insensitively, so "EU" and "eu" both stay.
 */
package chat.ramble.viewmodel

private suspend fun meshcoreRegions(
  presetRegions: List<String>,
  activeRegion: String?,
): List<String> =
  (presetRegions + listOfNotNull(activeRegion))
    .distinct()
    .sortedBy { it.lowercase() }
