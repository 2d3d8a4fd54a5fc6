package chat.ramble.protocol.aprs

/**
 * The renderer-agnostic map icon an [AprsSymbol] resolves to (see [AprsSymbol.icon]). APRS names
 * symbols only by table and code; this enum groups them into the icons the app draws.
 */
enum class AprsSymbolIcon {
    // Generic station
    STATION,
    // People
    PERSON,
    // Ground vehicles
    CAR, TRUCK, MOTORCYCLE, BICYCLE, BUS, RV,
    // Watercraft
    BOAT,
    // Aircraft
    AIRCRAFT, HELICOPTER, BALLOON,
    // Stations / marker glyphs
    HOUSE, PHONE, COMPUTER, DIGIPEATER, IGATE,
    // Weather
    WEATHER,
    // Radio
    REPEATER, ANTENNA,
    // Services
    EMERGENCY, MEDICAL, FIRE, POLICE, EVENT,
}
