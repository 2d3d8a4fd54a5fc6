package chat.ramble.protocol.aprs

/**
 * Weather observations carried in an APRS weather report.
 *
 * Every field is independently absent-able: a value that was not reported is
 * null rather than zero, so consumers must distinguish "measured as 0" from
 * "not reported."
 */
data class AprsWeather(
    val windDirectionDeg: Int? = null,
    val windSpeedMs: Double? = null,
    val windGustMs: Double? = null,
    val temperatureC: Double? = null,
    val rain1hMm: Double? = null,
    val rain24hMm: Double? = null,
    val rainSinceMidnightMm: Double? = null,
    val humidityPercent: Int? = null,
    val pressureHpa: Double? = null,
    val luminosityWm2: Int? = null,
    val snow24hMm: Double? = null,
)
