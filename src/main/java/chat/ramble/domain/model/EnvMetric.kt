/*
 * Lists the chartable metrics, each with a label, a unit suffix and a decimal count. Only
 * temperature is adjusted for the chosen temperature unit: unitIn swaps in that unit's symbol and
 * displayValue converts the stored Celsius value. Every other metric keeps its fixed suffix and
 * value.
 */
package chat.ramble.domain.model

/** One environment metric we can chart or show as a reading. */
enum class EnvMetric(val label: String, val unit: String, val decimals: Int) {
    TEMPERATURE("Temperature", "°C", 1),
    HUMIDITY("Humidity", "%", 0),
    PRESSURE("Pressure", " hPa", 1),
    /**
     * IAQ has an empty unit, so nothing is shown after its value.
     */
    IAQ("IAQ", "", 0),
    WIND("Wind", " m/s", 1),
    RAIN("Rain 24 h", " mm", 1);

    /**
     * The unit symbol to show for this metric. Temperature follows the given
     * [temperatureUnit]; every other metric keeps its fixed [unit].
     */
    fun unitIn(temperatureUnit: TemperatureUnit): String =
        if (this == TEMPERATURE) temperatureUnit.symbol else unit

    /**
     * A stored value converted for display. Temperatures are stored in Celsius
     * and converted to [temperatureUnit]; other metrics pass through unchanged.
     */
    fun displayValue(value: Float, temperatureUnit: TemperatureUnit): Float =
        if (this == TEMPERATURE) temperatureUnit.fromCelsius(value) else value
}
