/*
 * Pairs a setting's label with its display value and a deviates flag.
 */
package chat.ramble.domain.model

data class NodeSettingRow(
    val label: String,
    val value: String,
    val deviates: Boolean,
)
