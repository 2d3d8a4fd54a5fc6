/*
 * Turns a network's stored radio settings into display text and compares them with a node's
 * settings. The summary tries exact frequency first, then channel slot, and adds bandwidth, spread
 * factor and a Meshtastic preset looked up from bandwidth and spread factor. Center-frequency
 * resolution feeds both the match test and the change list, so a network stored only as a slot
 * still compares against a node's exact Hz. Null and non-positive numbers count as unset
 * throughout.
 */
package chat.ramble.domain.model

import chat.ramble.protocol.meshtastic.MeshtasticPacketParser

/**
 * Builds a summary of a network's name, community and radio config.
 *
 *   name/community: `MyCustomName — Community`    (community omitted when empty)
 *   radio:  `869.525 MHz / 62.5 kHz × SF12`       (frequency or slot, bandwidth and spread factor)
 *           `869.525 MHz / 62.5 kHz`              (spread factor missing)
 *           `62.5 kHz × SF12`                     (no frequency or slot)
 *           `slot 14`                             (slot only)
 *           null                                  (no usable radio params)
 *   preset: `<preset> #14`                        (Meshtastic, bw+sf derive a preset)
 *           `<preset>`                            (preset derived, slot unknown)
 *           null                                  (other protocols, or no matching preset)
 *
 * Frequency is formatted to 3 decimal places of MHz (e.g. 868.175 MHz).
 */
fun Network.summaryLines(): NetworkSummaryLines {
    val resolvedName = name.ifBlank {
        when (protocol) {
            NodeProtocol.MESHTASTIC -> "Meshtastic"
            NodeProtocol.MESHCORE -> "MeshCore"
            NodeProtocol.APRS -> "APRS"
        }
    }

    // Radio segment: exact center hz, else falls back to slot.
    var radio: String? = frequency?.takeIf { it > 0 }?.let { formatHz(it) }
        ?: frequencySlot?.takeIf { it > 0 }?.let { "slot $it" }

    // Append `/ <bw> × <sf>` to the frequency or slot when present. Without a
    // frequency or slot, fall back to `bw × sf` as the only radio content.
    val bwLabel: String? = bandwidth?.takeIf { it > 0 }?.let { MeshtasticPacketParser.formatBandwidthHz(it) }
    val sfLabel: String? = spreadFactor?.takeIf { it > 0 }?.let { "SF$it" }
    // Trace: slot 14 with bandwidth but no spread factor gives `slot 14 / <bw>`; bandwidth alone
    // with no frequency or slot leaves radio null; a spread factor on its own never appears.
    radio = when {
        radio != null && bwLabel != null && sfLabel != null -> "$radio / $bwLabel × $sfLabel"
        radio != null && bwLabel != null -> "$radio / $bwLabel"
        radio == null && bwLabel != null && sfLabel != null -> "$bwLabel × $sfLabel"
        else -> radio
    }

    // Preset line: Meshtastic only, when bw/sf derive a preset name. Uses the slot derived
    // from frequency if available, else falls back to the stored slot.
    val preset: String? = if (protocol == NodeProtocol.MESHTASTIC) {
        // A null table result leaves preset null even for Meshtastic.
        MeshtasticPresetTable.derivePresetName(bandwidth, spreadFactor)?.let { presetName ->
            val effectiveSlot = derivedSlotFromFrequency() ?: frequencySlot?.takeIf { it > 0 }
            if (effectiveSlot != null) "$presetName #$effectiveSlot" else presetName
        }
    } else null

    return NetworkSummaryLines(
        name = resolvedName,
        community = community,
        radio = radio,
        preset = preset,
    )
}

fun Network.summary(): String {
    val lines = summaryLines()
    val radio = lines.bottom
    // Joins the two lines with ` · `, and drops the separator when the radio line is null or
    // blank.
    return if (radio.isNullOrBlank()) lines.top else "${lines.top} · ${lines.bottom}"
}

/** Derive the channel slot from frequency + region + bandwidth, or null. */
fun Network.derivedSlotFromFrequency(): Int? {
    // Each input must be present and, for numbers, positive; any gap returns null rather than a
    // guessed slot.
    val hz = frequency?.takeIf { it > 0 } ?: return null
    val reg = region ?: return null
    val bwHz = bandwidth?.takeIf { it > 0 } ?: return null
    // Hz is passed as MHz in a Float, e.g. 869525000 → 869.525, and bandwidth is passed in kHz.
    return MeshtasticPacketParser.computeSlotFromFrequency(
        reg,
        hz / 1_000_000f,
        MeshtasticPacketParser.bandwidthHzToKhz(bwHz),
    )
}

/** Resolved center frequency in Hz: exact if set, else computed from slot. Null if neither available. */
fun Network.resolvedCenterHz(): Long? {
    frequency?.takeIf { it > 0 }?.let { return it }
    val slot = frequencySlot?.takeIf { it > 0 } ?: return null
    val reg = region ?: return null
    val bwHz = bandwidth?.takeIf { it > 0 } ?: return null
    // Bandwidth goes in as its kHz code, e.g. 15600 Hz → 16, which stands for exactly 15.6 kHz.
    val mhz = MeshtasticPacketParser.computeChannelFrequency(
        reg,
        slot,
        MeshtasticPacketParser.bandwidthHzToKhz(bwHz),
    )
    // The Float MHz result is scaled back to Hz and rounded to the nearest whole number; zero or
    // negative means no frequency could be computed, so null.
    return if (mhz > 0f) kotlin.math.round(mhz * 1_000_000.0).toLong() else null
}

/** True when [node]'s bandwidth, spread factor and center frequency match this network (APRS: protocol only). */
fun Network.functionallyMatches(node: Node): Boolean {
    // APRS networks match any APRS node regardless of radio settings, and never match a node of
    // another protocol.
    if (protocol == NodeProtocol.APRS) return node.protocol == NodeProtocol.APRS
    // Nullable comparison: a null on one side and a value on the other is a mismatch, while both
    // null match.
    if (node.bandwidth != bandwidth) return false
    if (node.spreadFactor != spreadFactor) return false
    return centerFrequencyMatches(node)
}

/**
 * Compare the node's exact Hz with this network's resolved center frequency. Both missing counts
 * as a match; when only the network's side is missing, the stored slots are compared instead.
 */
fun Network.centerFrequencyMatches(node: Node): Boolean {
    val nodeHz = node.frequency?.takeIf { it > 0 }
    val targetHz = resolvedCenterHz()
    return when {
        nodeHz != null && targetHz != null -> nodeHz == targetHz
        nodeHz == null && targetHz == null -> true
        // After this branch only a node without Hz against a network with Hz remains, and the else
        // counts that as a mismatch.
        targetHz == null -> node.frequencySlot == frequencySlot
        else -> false
    }
}

/**
 * Field-by-field diff, plus a mode line when the node uses a preset. When label format would
 * collide (e.g. Hz-precision differences that don't survive `formatHz`), the raw values are
 * surfaced on both sides so the shown diff is never "A is X, B is X".
 */
fun describeNetworkChanges(node: Node, target: Network): List<String> {
    val out = mutableListOf<String>()

    // For non-APRS networks these three checks repeat functionallyMatches, so a node that fails it
    // always yields at least one line.
    if (node.bandwidth != target.bandwidth) {
        out.add("Bandwidth: ${transition(node.bandwidth, target.bandwidth, ::labelKhzFromHz) { hz -> hz?.takeIf { it > 0 }?.let { "$it Hz" } ?: "default" }}")
    }
    if (node.spreadFactor != target.spreadFactor) {
        val from = node.spreadFactor?.takeIf { it > 0 }?.let { "SF$it" } ?: "default"
        val to = target.spreadFactor?.takeIf { it > 0 }?.let { "SF$it" } ?: "default"
        out.add("Spread factor: $from → $to")
    }
    if (!target.centerFrequencyMatches(node)) {
        val from = node.frequency?.takeIf { it > 0 }
        val to = target.resolvedCenterHz()
        // E.g. node 869525100 Hz and target 869525000 Hz both format as `869.525 MHz`, so the line
        // reads `869525100 Hz → 869525000 Hz`.
        out.add("Frequency: ${transition(from, to, { hz -> hz?.let(::formatHz) ?: "default" }) { hz -> hz?.let { "$it Hz" } ?: "default" }}")
    }
    // Comparing to true keeps a null usePreset from adding the mode line.
    if (node.usePreset == true) {
        out.add("Mode: Preset → Custom (use_preset=false)")
    }

    return out
}

/**
 * Meshtastic-only radio rows (frequency, bandwidth, spread factor) with the node's values, each
 * flagged when it differs from [target]. Empty for other protocols.
 */
fun Node.radioSettingRows(target: Network?): List<NodeSettingRow> {
    if (this.protocol != NodeProtocol.MESHTASTIC) return emptyList()
    val nodeHz = this.frequency?.takeIf { it > 0 }
    val nodeFreq = nodeHz?.let { formatHz(it) } ?: "Default"
    // Frequency divergence uses the resolved comparison, so a slot-only target is checked against
    // the node's exact Hz; with no target nothing is flagged.
    val diverges = target != null && !target.centerFrequencyMatches(this)
    return listOf(
        NodeSettingRow("Frequency", nodeFreq, diverges),
        NodeSettingRow(
            "Bandwidth",
            labelKhzFromHz(this.bandwidth),
            target != null && this.bandwidth != target.bandwidth,
        ),
        NodeSettingRow(
            "Spread factor",
            labelSf(this.spreadFactor),
            target != null && this.spreadFactor != target.spreadFactor,
        ),
    )
}

private fun labelKhzFromHz(v: Int?): String =
    v?.takeIf { it > 0 }?.let { MeshtasticPacketParser.formatBandwidthHz(it) } ?: "default"

private fun labelSf(v: Int?): String =
    v?.takeIf { it > 0 }?.let { "SF$it" } ?: "default"

/**
 * When two renderings of a value coincide (e.g. `default` → `default`), fall back to the raw
 * values so the diff line always shows a visible change.
 */
private fun <T> transition(from: T, to: T, label: (T) -> String, exact: (T) -> String): String {
    val fromLabel = label(from)
    val toLabel = label(to)
    // The exact renderer is used only when the labels coincide, and it is applied to both sides so
    // the line stays symmetric.
    return if (fromLabel == toLabel) "${exact(from)} → ${exact(to)}" else "$fromLabel → $toLabel"
}

/** Format a raw-Hz frequency as `MHz.mmm` (three decimals, zero-padded). */
fun formatHz(hz: Long): String {
    // Integer division drops sub-kHz digits: 869525999 Hz → 869525 kHz → `869.525 MHz`.
    val khz = hz / 1000
    val mhzPart = khz / 1000
    val khzPart = (khz % 1000).toInt().coerceIn(0, 999)
    // Padding keeps leading zeros in the fraction, e.g. 868075000 gives `868.075`, not `868.75`.
    val fracStr = khzPart.toString().padStart(3, '0')
    return "$mhzPart.$fracStr MHz"
}

/**
 * Meshtastic: acronym of the derived preset name plus the channel slot when known, or `MT`
 * when no preset matches. Other protocols: `MC`.
 */
fun Network.defaultName(): String {
    return if (this.protocol == NodeProtocol.MESHTASTIC) {
        // Without a matching preset the name is `MT`; a preset name with no uppercase letters
        // gives its first two characters uppercased, e.g. `longfast` → `LO`.
        val presetName = MeshtasticPresetTable.derivePresetName(this.bandwidth, this.spreadFactor)
            ?: return "MT"
        // Compact acronym from the preset's uppercase letters — e.g. LongFast → "LF".
        val acronym = presetName.filter { it.isUpperCase() }.ifEmpty { presetName.take(2).uppercase() }
        // Slot choice matches the summary's preset line: the frequency-derived slot first, then
        // the stored positive slot.
        val slot = this.derivedSlotFromFrequency() ?: this.frequencySlot?.takeIf { it > 0 }
        val slotSuffix = slot?.toString() ?: ""
        // E.g. `LF` with slot 14 gives `LF14`, and with no slot just `LF`.
        acronym + slotSuffix
    } else {
        "MC"
    }
}
