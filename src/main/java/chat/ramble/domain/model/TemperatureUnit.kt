/*
 * Pairs each temperature unit with its display strings and stored code, and converts Celsius
 * readings into that unit.
 */
package chat.ramble.domain.model

/**
 * Display unit for temperature.
 */
enum class TemperatureUnit(val symbol: String, val label: String, val storageValue: String) {
    CELSIUS("°C", "Celsius", "C"),
    FAHRENHEIT("°F", "Fahrenheit", "F");

    /** Convert a Celsius reading to this unit's value. */
    fun fromCelsius(celsius: Float): Float = when (this) {
        CELSIUS -> celsius
        // For example, 25°C becomes 25 * 9 / 5 + 32 = 77°F.
        FAHRENHEIT -> celsius * 9f / 5f + 32f
    }

    companion object {
        val DEFAULT = CELSIUS
        /**
         * A null or unrecognised stored code falls back to Celsius.
         */
        fun parse(stored: String?): TemperatureUnit =
            entries.firstOrNull { it.storageValue == stored } ?: DEFAULT
    }
}
