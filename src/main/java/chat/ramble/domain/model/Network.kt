/*
 * Describes a saved radio profile that nodes share, and derives from it the tuning parameters,
 * whether its public channel is known, and a label for display. Because the PSK is a ByteArray,
 * the data class's generated equality would compare it by reference, so equals and hashCode are
 * written by hand to compare it by content. The two must stay in step whenever a field is added.
 */
package chat.ramble.domain.model

/**
 * A reusable radio profile grouping nodes on the same frequency / channel /
 * modulation.
 */
data class Network(
    val id: String,
    val protocol: NodeProtocol,
    val name: String = "",
    val color: Int? = null,
    /** Channel bandwidth in Hz. */
    val bandwidth: Int? = null,
    /** LoRa spreading factor. */
    val spreadFactor: Int? = null,
    /** Channel frequency in Hz. */
    val frequency: Long? = null,
    /** Channel number (slot). */
    val frequencySlot: Int? = null,
    val region: Int? = null,
    // Public-channel payload captured from the device.
    val publicChannelName: String = "",
    val publicChannelPsk: ByteArray? = null,
    // Which device slot this channel occupies.
    val publicChannelSlotIndex: Int = 0,
    val createdAtMs: Long,
    // `community` groups networks together; `keepSeparate` opts a network out.
    val community: String = "",
    val keepSeparate: Boolean = false,
    // APRS modem baud rate.
    val baud: Int? = null,
) {
    /** Radio params of this network. */
    val params: NetworkRadioParams
        get() = NetworkRadioParams(
            bandwidth, spreadFactor, frequency, frequencySlot, baud,
        )

    /**
     * `true` once this network knows its public channel's payload:
     * [publicChannelName] is non-empty and [publicChannelPsk] is set.
     */
    val hasPublicChannel: Boolean
        get() = publicChannelName.isNotEmpty() && publicChannelPsk != null

    /**
     * `true` when [channel] is this network's public channel — matched by
     * name + PSK, so a private channel with the same name is not mistaken
     * for it.
     */
    fun matchesPublicChannel(channel: Channel): Boolean =
        hasPublicChannel &&
            channel.name == publicChannelName &&
            channel.psk.contentEquals(publicChannelPsk)

    /**
     * How this network reads in lists and titles: the name when set,
     * otherwise a structured default from its protocol and radio settings.
     * Null identity fields are skipped rather than shown as "null".
     */
    val displayLabel: String
        get() {
            // A name that is only whitespace counts as unset and falls through to the generated
            // label; a name that is set is returned trimmed.
            val trimmed = name.trim()
            if (trimmed.isNotEmpty()) return trimmed
            val label = when (protocol) {
                NodeProtocol.MESHTASTIC -> "Meshtastic"
                NodeProtocol.MESHCORE -> "MeshCore"
                NodeProtocol.APRS -> "APRS"
            }
            // The separator is added only when radioSummary found at least one field, so a profile
            // with no radio fields reads as just the protocol name, for example "APRS".
            val radio = radioSummary()
            return if (radio.isEmpty()) label else "$label · $radio"
        }

    /** The identity fields as a compact string, skipping nulls. */
    private fun radioSummary(): String {
        // Fields are joined by single spaces in the order they are appended below. For example, a
        // MeshCore profile with bandwidth 250000 and spreading factor 11 but no frequency yields
        // "BW250 SF11".
        val parts = mutableListOf<String>()
        when (protocol) {
            NodeProtocol.MESHTASTIC -> {
                // Named preset when the BW/SF pair matches the table; raw
                // band+SF otherwise.
                val preset = MeshtasticPresetTable.derivePresetName(
                    bandwidth, spreadFactor,
                )
                // A preset name replaces the raw numbers entirely; they are never shown alongside
                // it.
                if (preset != null) parts += preset
                else {
                    // Bandwidth is shown in kHz using integer division, so 62500 Hz appears as
                    // BW62.
                    bandwidth?.let { parts += "BW${it / 1000}" }
                    spreadFactor?.let { parts += "SF$it" }
                }
            }
            NodeProtocol.MESHCORE -> {
                frequency?.let { parts += formatHz(it) }
                bandwidth?.let { parts += "BW${it / 1000}" }
                spreadFactor?.let { parts += "SF$it" }
            }
            // APRS profiles show only frequency and baud; bandwidth and spreading factor are left
            // out here even when set.
            NodeProtocol.APRS -> {
                frequency?.let { parts += formatHz(it) }
                baud?.let { parts += "$it baud" }
            }
        }
        return parts.joinToString(" ")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Network) return false

        if (id != other.id) return false
        if (protocol != other.protocol) return false
        if (name != other.name) return false
        if (color != other.color) return false
        if (bandwidth != other.bandwidth) return false
        if (spreadFactor != other.spreadFactor) return false
        if (frequency != other.frequency) return false
        if (frequencySlot != other.frequencySlot) return false
        if (region != other.region) return false
        if (publicChannelName != other.publicChannelName) return false
        // contentEquals on the nullable arrays treats two nulls as equal, and a null array as
        // unequal to a non-null one.
        if (!publicChannelPsk.contentEquals(other.publicChannelPsk)) return false
        if (publicChannelSlotIndex != other.publicChannelSlotIndex) return false
        if (createdAtMs != other.createdAtMs) return false
        if (community != other.community || keepSeparate != other.keepSeparate) return false
        if (baud != other.baud) return false

        return true
    }

    /**
     * Each field is folded in with the usual multiply-by-31 step. Null numbers contribute 0, and
     * the PSK contributes its content hash, so arrays that are equal under equals also hash the
     * same.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + protocol.hashCode()
        result = 31 * result + name.hashCode()
        // An Int's hash is its own value, so the nullable Ints are added directly.
        result = 31 * result + (color ?: 0)
        result = 31 * result + (bandwidth ?: 0)
        result = 31 * result + (spreadFactor ?: 0)
        result = 31 * result + (frequency?.hashCode() ?: 0)
        result = 31 * result + (frequencySlot ?: 0)
        result = 31 * result + (region ?: 0)
        result = 31 * result + publicChannelName.hashCode()
        result = 31 * result + (publicChannelPsk?.contentHashCode() ?: 0)
        result = 31 * result + publicChannelSlotIndex
        result = 31 * result + createdAtMs.hashCode()
        result = 31 * result + community.hashCode()
        result = 31 * result + keepSeparate.hashCode()
        result = 31 * result + (baud ?: 0)
        return result
    }
}
