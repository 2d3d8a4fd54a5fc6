/*
 * Plain JVM tests of two form rules: deriveCombinedPreset, which turns MeshCore radio fields into
 * a preset label, or an empty string when a value is not allowed, and buildHistoryStops, which
 * orders a contact's position samples into stops that end at the current position.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.mutableStateOf
import chat.ramble.android.ui.screen.nodesettings.deriveCombinedPreset
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PositionSample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkFormRulesTest {
    /**
     * Note the argument order: frequency, then spread factor, then bandwidth; the two nulls and
     * the 0 state stay fixed.
     */
    private fun meshcorePreset(mhz: String, bandwidthHz: Int, sf: Int) = deriveCombinedPreset(
        NodeProtocol.MESHCORE,
        mutableStateOf(mhz),
        mutableStateOf(sf),
        mutableStateOf(bandwidthHz),
        null,
        null,
        mutableStateOf(0),
    )

    @Test
    fun meshcoreRadioNeedsFrequencyAndAllowedBandwidthAndSpreadFactor() {
        assertEquals("869.525 MHz · 250 kHz · SF11", meshcorePreset("869.525", 250_000, 11))
        // An empty preset keeps the form's Save off.
        assertTrue(meshcorePreset("", 250_000, 11).isEmpty())
        // 200 kHz is refused while 250 kHz passes, and SF13 is refused while SF11 passes.
        assertTrue(meshcorePreset("869.525", 200_000, 11).isEmpty())
        assertTrue(meshcorePreset("869.525", 250_000, 13).isEmpty())
    }

    @Test
    fun historyStopsFadeOldestFirstAndEndAtTheCurrentPosition() {
        val samples = listOf(
            PositionSample("c", 20L, 20L, 475_000_000, 80_000_000),
            null,
            PositionSample("c", 10L, 10L, 470_000_000, 80_000_000),
            PositionSample("c", 30L, 30L, 476_000_000, 81_000_000),
        )
        // The current point 47.6, 8.1 equals the sample at 30 (476_000_000, 81_000_000 in E7), so
        // that sample is dropped; the null is skipped, and 10 and 20 are ordered oldest first
        // before the current stop at 40.
        val stops = buildHistoryStops(47.6, 8.1, 40L, samples)
        // The sample at the current point is left out; the current stop stands for it.
        assertEquals(listOf(10L, 20L, 40L), stops.map { it.timestampMs })
        assertTrue(stops[0].opacity < stops[1].opacity && stops[1].opacity < stops[2].opacity)
        assertEquals(listOf(false, false, true), stops.map { it.isCurrent })
    }

    @Test
    fun historyStopsKeepAnEarlierVisitToTheCurrentPointAndTakeTheLatestSampleTime() {
        val samples = listOf(
            PositionSample("c", 10L, 10L, 476_000_000, 81_000_000),
            PositionSample("c", 20L, 20L, 475_000_000, 80_000_000),
            PositionSample("c", 30L, 30L, 476_000_000, 81_000_000),
        )
        // Home at 10, away at 20, home again at 30; no position time is given.
        val stops = buildHistoryStops(47.6, 8.1, null, samples)
        // The current point matches the samples at 10 and 30; the earlier visit at 10 stays a
        // stop, and with no position time the current stop takes 30.
        assertEquals(listOf(10L, 20L, 30L), stops.map { it.timestampMs })
    }
}
