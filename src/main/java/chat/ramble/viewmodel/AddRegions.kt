/*
 * Adds each name to the region repository one at a time, in list order.
 */
package chat.ramble.viewmodel

internal suspend fun addRegions(model: ChatViewModel, names: List<String>) {
    names.forEach { model.meshCoreRegionRepository.add(it) }
}
