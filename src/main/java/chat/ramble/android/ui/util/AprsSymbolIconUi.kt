/*
 * Maps each APRS symbol icon to the Material glyph the identity editor draws for it. The `when` is
 * exhaustive, so a new icon stops compilation until it has a glyph.
 */
package chat.ramble.android.ui.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AirplanemodeActive
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Rocket
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.RvHookup
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector
import chat.ramble.protocol.aprs.AprsSymbolIcon

/** The glyph drawn for this APRS symbol icon. */
fun AprsSymbolIcon.imageVector(): ImageVector = when (this) {
    // Arms can sit in any order, since each enum constant matches exactly one of them; STATION
    // maps to the generic map pin.
    AprsSymbolIcon.STATION -> Icons.Default.Place
    AprsSymbolIcon.PERSON -> Icons.Default.Person
    // CAR through BOAT each get their own transport glyph, so these seven stay distinguishable
    // from one another in the editor.
    AprsSymbolIcon.CAR -> Icons.Default.DirectionsCar
    AprsSymbolIcon.TRUCK -> Icons.Default.LocalShipping
    AprsSymbolIcon.MOTORCYCLE -> Icons.Default.TwoWheeler
    AprsSymbolIcon.BICYCLE -> Icons.Default.DirectionsBike
    AprsSymbolIcon.BUS -> Icons.Default.DirectionsBus
    AprsSymbolIcon.RV -> Icons.Default.RvHookup
    AprsSymbolIcon.BOAT -> Icons.Default.DirectionsBoat
    // AIRCRAFT and HELICOPTER return the same glyph, so the drawn icon cannot tell them apart;
    // code that must distinguish them has to compare the enum value itself.
    AprsSymbolIcon.AIRCRAFT -> Icons.Default.AirplanemodeActive
    AprsSymbolIcon.HELICOPTER -> Icons.Default.AirplanemodeActive
    // BALLOON takes the Rocket glyph, the only upward-flight glyph among the imports besides the
    // airplane already used above.
    AprsSymbolIcon.BALLOON -> Icons.Default.Rocket
    AprsSymbolIcon.HOUSE -> Icons.Default.Home
    AprsSymbolIcon.PHONE -> Icons.Default.Phone
    AprsSymbolIcon.COMPUTER -> Icons.Default.Computer
    // DIGIPEATER, IGATE, WEATHER, REPEATER and ANTENNA each map to a different glyph: Router,
    // Sensors, Air, CellTower and SettingsInputAntenna.
    AprsSymbolIcon.DIGIPEATER -> Icons.Default.Router
    AprsSymbolIcon.IGATE -> Icons.Default.Sensors
    AprsSymbolIcon.WEATHER -> Icons.Default.Air
    AprsSymbolIcon.REPEATER -> Icons.Default.CellTower
    AprsSymbolIcon.ANTENNA -> Icons.Default.SettingsInputAntenna
    // EMERGENCY, MEDICAL, FIRE and POLICE use Warning, LocalHospital, LocalFireDepartment and
    // LocalPolice, one glyph each.
    AprsSymbolIcon.EMERGENCY -> Icons.Default.Warning
    AprsSymbolIcon.MEDICAL -> Icons.Default.LocalHospital
    AprsSymbolIcon.FIRE -> Icons.Default.LocalFireDepartment
    AprsSymbolIcon.POLICE -> Icons.Default.LocalPolice
    // The `when` is the expression body of imageVector, so the matched arm's vector is returned
    // directly.
    AprsSymbolIcon.EVENT -> Icons.Default.Event
}
