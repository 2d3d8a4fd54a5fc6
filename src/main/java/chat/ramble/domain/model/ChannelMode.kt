/*
 * Maps stored numeric codes to channel modes.
 */
package chat.ramble.domain.model

enum class ChannelMode(
    val code: Int,
) {
    NONE(0),
    TELEMETRY(1),
    POSITION(2),
    ;

    companion object {
        /**
         * Unknown codes fall back to NONE.
         */
        fun fromCode(code: Long): ChannelMode {
            return entries.firstOrNull { it.code.toLong() == code } ?: NONE
        }
    }
}
