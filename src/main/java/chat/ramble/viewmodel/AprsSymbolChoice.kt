/*
 * Pairs an AprsSymbol with a label for display, and ALL fixes which choices are offered and in
 * what order.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.aprs.AprsSymbol

/**
 * Equality compares both the symbol and the label, so the same symbol with a different label
 * counts as a different choice.
 */
data class AprsSymbolChoice(
    val symbol: AprsSymbol,
    val label: String,
) {
    companion object {
        /**
         * Every entry passes '/' as the first AprsSymbol argument, so only the second character
         * tells them apart. The apostrophe is escaped because it appears inside a char literal.
         */
        val ALL = listOf(
            AprsSymbolChoice(AprsSymbol('/', '['), "Person"),
            AprsSymbolChoice(AprsSymbol('/', '>'), "Car"),
            AprsSymbolChoice(AprsSymbol('/', 'k'), "Truck"),
            AprsSymbolChoice(AprsSymbol('/', 'v'), "Van"),
            AprsSymbolChoice(AprsSymbol('/', 'R'), "RV"),
            AprsSymbolChoice(AprsSymbol('/', '<'), "Motorcycle"),
            AprsSymbolChoice(AprsSymbol('/', 'b'), "Bicycle"),
            AprsSymbolChoice(AprsSymbol('/', 's'), "Boat"),
            AprsSymbolChoice(AprsSymbol('/', 'Y'), "Sailboat"),
            AprsSymbolChoice(AprsSymbol('/', '\''), "Small aircraft"),
            AprsSymbolChoice(AprsSymbol('/', 'O'), "Balloon"),
            AprsSymbolChoice(AprsSymbol('/', '-'), "House"),
            AprsSymbolChoice(AprsSymbol('/', '$'), "Phone"),
            AprsSymbolChoice(AprsSymbol('/', 'l'), "Laptop"),
            AprsSymbolChoice(AprsSymbol('/', '_'), "Weather station"),
            AprsSymbolChoice(AprsSymbol('/', 'y'), "Yagi at home"),
        )
    }
}
