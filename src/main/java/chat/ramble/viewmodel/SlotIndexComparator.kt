/*
 * Orders channel slots ascending by their assignment's slotIndex, for sorting slot lists.
 */
package chat.ramble.viewmodel

private class SlotIndexComparator : Comparator<NodeSettingsViewModel.ChannelSlot> {
    override fun compare(
        first: NodeSettingsViewModel.ChannelSlot,
        second: NodeSettingsViewModel.ChannelSlot,
    ) = compareValues(first.assignment.slotIndex, second.assignment.slotIndex)
}
