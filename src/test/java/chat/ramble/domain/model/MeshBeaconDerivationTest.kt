/*
 * Checks how MeshBeaconDerivation.derive turns a beacon offer's region, preset and channel number
 * into a bandwidth, a frequency slot and a frequency, and flags which of these came from the offer
 * itself. The offer helper fixes every other field, so only these three inputs vary between cases.
 */
package chat.ramble.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshBeaconDerivationTest {
    /**
     * The default channelNum of 0 counts as no slot on offer: the first test expects
     * slotWasOffered false and a slot found by hashing instead.
     */
    private fun offer(region: Int, preset: Int?, channelNum: Int = 0) = MeshBeaconOffer(
        id = "b1",
        message = "",
        offerRegion = region,
        offerPreset = preset,
        hasOfferChannel = false,
        offerChannelNum = channelNum,
        offerChannelName = "",
        offerChannelPsk = null,
        heardRegion = null,
        heardBandwidthHz = null,
        heardSpreadFactor = null,
        lastSenderContactId = null,
        lastSenderHexId = "a1b2c3d4",
        lastHeardNodeId = null,
        firstHeardMs = 0L,
        lastHeardMs = 0L,
        heardCount = 1,
        ignoredAtMs = null,
    )

    @Test
    fun longFastInTheUsHashesToSlot20() {
        // US (region 1), LongFast (preset 0): the preset name hashes to slot 20 of 104, 906.875 MHz.
        val derived = MeshBeaconDerivation.derive(offer(region = 1, preset = 0))
        assertEquals(250_000, derived.bandwidthHz)
        assertEquals(20, derived.frequencySlot)
        assertEquals(906_875_000L, derived.frequencyHz)
        assertTrue(derived.regionWasOffered)
        assertFalse(derived.slotWasOffered)
    }

    @Test
    fun anOfferedSlotIsKeptAndNoRegionLeavesTheFrequencyUnknown() {
        // A non-zero channelNum is kept as the slot. Slot 1 lands 4.75 MHz below slot 20, which is
        // 19 steps of 250 kHz.
        val slotted = MeshBeaconDerivation.derive(offer(region = 1, preset = 0, channelNum = 1))
        assertEquals(1, slotted.frequencySlot)
        assertEquals(902_125_000L, slotted.frequencyHz)
        assertTrue(slotted.slotWasOffered)

        // With region 0 neither a slot nor a frequency comes out, even though a preset is given.
        val noRegion = MeshBeaconDerivation.derive(offer(region = 0, preset = 0))
        assertNull(noRegion.frequencySlot)
        assertNull(noRegion.frequencyHz)
    }
}
