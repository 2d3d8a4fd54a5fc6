/*
 * Converts Meshtastic config, module-config and channel protobuf blobs into one editable JSON
 * document, and turns edited JSON back into per-section protobuf bytes. sectionToJson groups the
 * fields of each section by number and renders each field with a FieldSpec from the schema tables.
 * sectionFromJson walks the JSON keys in order and encodes them again with ProtoWriter. Every
 * targeted helper (LoRa, device role, security, position, status message) uses the same round
 * trip: decode the current section to a map, overwrite a few keys, then encode. Fields outside the
 * schema survive that trip as _f entries. Channels use hand-written readers rather than the schema
 * path.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.Network
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Serialises/deserialises Meshtastic device + module configuration sections
 * to and from a structured JSON document.
 *
 * ## JSON schema
 *
 * ```json
 * {
 *   "config": {
 *     "lora": { "usePreset": true, "modemPreset": "LONG_FAST", ... },
 *     "security": { "publicKey": "...", "adminKey": ["..."], ... },
 *     ...
 *   },
 *   "moduleConfig": {
 *     "mqtt": { ... },
 *     "telemetry": { ... }
 *   },
 *   "channels": [
 *     {
 *       "index": 0,
 *       "settings": { "name": "", "psk": "AQ==" },
 *       "role": "PRIMARY"
 *     }
 *   ]
 * }
 * ```
 *
 * Known fields are decoded with proper types and enum names.
 * Unknown fields are preserved verbatim as the base64 of the encoded field under `_f<fieldNumber>`.
 * Byte fields (keys, psk) are shown as base64.
 */
object DeviceConfigSerializer {

    /**
     * Used only for the document that toJson returns. computeChanges parses with the default Json
     * and compares compact toString forms, so whitespace that a user adds or removes never counts
     * as a change.
     */
    private val PRETTY_JSON = Json { prettyPrint = true }

    // ── Schema types ─────────────────────────────────────────────────────

    private sealed class FieldSpec {
        /**
         * The JSON key for the field. sectionFromJson builds its name-to-field lookup from these
         * names, so if two specs in one schema shared a name, only the last one would be reachable
         * when encoding.
         */
        abstract val name: String

        /**
         * UInt32 and Int32 are handled identically in both directions. Each is read as a varint
         * and shown through toInt(), and each is written back from the JSON number as a Long
         * varint.
         */
        data class UInt32(
            override val name: String,
        ) : FieldSpec()

        data class Int32(
            override val name: String,
        ) : FieldSpec()

        data class Bool(
            override val name: String,
        ) : FieldSpec()

        /**
         * Read from and written to wire type 5. The four bytes are reinterpreted through
         * Float.fromBits and toBits.
         */
        data class Float32(
            override val name: String,
        ) : FieldSpec()

        /**
         * An unsigned 32-bit number on wire type 5, shown as its unsigned value.
         */
        data class Fixed32(
            override val name: String,
        ) : FieldSpec()

        data class Str(
            override val name: String,
        ) : FieldSpec()

        /**
         * Bytes fields appear in JSON as base64 text and are decoded back with base64Decode.
         * Malformed text throws, so the edit fails instead of writing an empty value.
         */
        data class Bytes(
            override val name: String,
        ) : FieldSpec()

        /**
         * A number found in values is rendered by its name. An unknown number is shown as its
         * decimal string, which writeFieldFromJson turns back into the same number through
         * intOrNull.
         */
        data class Enum(
            override val name: String,
            val values: Map<Int, String>,
        ) : FieldSpec() {
            /**
             * Name-to-number map used when encoding, so the JSON may carry either the enum name or
             * its number.
             */
            val reverse: Map<String, Int> = values.entries.associate { (k, v) -> v to k }
        }

        /**
         * Nested message, encoded as wire type 2. Both directions recurse into sectionToJson or
         * sectionFromJson with the nested schema, so unknown nested fields also keep their _f
         * form.
         */
        data class Message(
            override val name: String,
            val schema: Map<Int, FieldSpec>,
        ) : FieldSpec()

        /**
         * The repeated kinds gather every occurrence of the field number into a JSON array, in
         * wire order, RepeatedUInt32 reading packed occurrences value by value. All other kinds
         * look only at the first occurrence.
         */
        data class RepeatedUInt32(
            override val name: String,
        ) : FieldSpec()

        data class RepeatedBytes(
            override val name: String,
        ) : FieldSpec()
    }

    // ── Public API types ─────────────────────────────────────────────────

    data class RawDeviceConfig(
        val configs: Map<Int, ByteArray> = emptyMap(),
        val moduleConfigs: Map<Int, ByteArray> = emptyMap(),
        val channels: Map<Int, ByteArray> = emptyMap(),
    )

    /**
     * Per-section edits produced by computeChanges. Config and ModuleConfig carry the fully
     * re-encoded section bytes.
     */
    sealed class SectionChange {
        data class Config(val configType: Int, val sectionBytes: ByteArray) : SectionChange()

        data class ModuleConfig(val moduleType: Int, val sectionBytes: ByteArray) : SectionChange()

        /**
         * Channel carries only the name and PSK, not the role or any other channel field. psk is
         * null when the edited JSON has no psk or an empty one.
         */
        data class Channel(val index: Int, val name: String, val psk: ByteArray?) : SectionChange()
    }

    // ── Full document ────────────────────────────────────────────────────

    fun toJson(config: RawDeviceConfig): String {
        val root =
            buildJsonObject {
                put(
                    "config",
                    buildJsonObject {
                        // Sorting by type number makes the document order independent of the map's
                        // iteration order.
                        for ((type, bytes) in config.configs.entries.sortedBy { it.key }) {
                            // Types without a name get a config_<n> key. computeChanges finds
                            // sections only through CONFIG_TYPE_NAMES, so edits under such keys
                            // are never reported.
                            val name = CONFIG_TYPE_NAMES[type] ?: "config_$type"
                            // A missing schema, as for types 8 and 9, is passed as null. Every
                            // field of that section then appears as an _f entry.
                            put(name, sectionToJson(bytes, CONFIG_SCHEMAS[type]))
                        }
                    },
                )
                put(
                    "moduleConfig",
                    buildJsonObject {
                        for ((type, bytes) in config.moduleConfigs.entries.sortedBy { it.key }) {
                            val name = MODULE_CONFIG_TYPE_NAMES[type] ?: "module_$type"
                            put(name, sectionToJson(bytes, MODULE_CONFIG_SCHEMAS[type]))
                        }
                    },
                )
                put(
                    "channels",
                    buildJsonArray {
                        // The map key is dropped. Each channel's index in the JSON comes from
                        // field 1 of its own blob and is 0 when that field is absent.
                        for ((_, bytes) in config.channels.entries.sortedBy { it.key }) {
                            add(channelToJson(bytes))
                        }
                    },
                )
            }
        return PRETTY_JSON.encodeToString(JsonObject.serializer(), root)
    }

    /**
     * Compares [editedJson] with [original] and returns one change per section
     * whose JSON differs from the original's.
     */
    fun computeChanges(
        original: RawDeviceConfig,
        editedJson: String,
    ): List<SectionChange> {
        // Throws if the text is not JSON or its root is not an object. A missing config,
        // moduleConfig or channels entry is treated as empty.
        val root = Json.parseToJsonElement(editedJson).jsonObject
        val changes = mutableListOf<SectionChange>()

        val configJson = root["config"]?.jsonObject ?: JsonObject(emptyMap())
        // Only named config types are examined, in declaration order 0 to 9, so the list comes out
        // ordered by type. A section absent from the edited JSON is skipped, which leaves it
        // unchanged rather than cleared.
        for ((type, name) in CONFIG_TYPE_NAMES) {
            val edited = configJson[name]?.jsonObject ?: continue
            // The original is rendered again with the same schema, so both sides share key order
            // and formatting. A type missing from the original is rendered from empty bytes, which
            // gives {}.
            val current = sectionToJson(original.configs[type] ?: ByteArray(0), CONFIG_SCHEMAS[type])
            // The comparison is on compact JSON text, so it is sensitive to key order and number
            // formatting. An untouched section from toJson matches exactly. Reordering keys, or
            // writing 5 as 5.0, counts as a change and re-encodes the whole section.
            if (edited.toString() != current.toString()) {
                // The bytes are rebuilt from the whole edited object, not patched, so any key
                // dropped from the edited section is missing from the result.
                changes.add(SectionChange.Config(type, sectionFromJson(edited, CONFIG_SCHEMAS[type])))
            }
        }

        val moduleJson = root["moduleConfig"]?.jsonObject ?: JsonObject(emptyMap())
        for ((type, name) in MODULE_CONFIG_TYPE_NAMES) {
            val edited = moduleJson[name]?.jsonObject ?: continue
            val current = sectionToJson(original.moduleConfigs[type] ?: ByteArray(0), MODULE_CONFIG_SCHEMAS[type])
            if (edited.toString() != current.toString()) {
                changes.add(SectionChange.ModuleConfig(type, sectionFromJson(edited, MODULE_CONFIG_SCHEMAS[type])))
            }
        }

        // Channels are matched to the original by their index field, not by their position in the
        // array.
        val channelsJson = root["channels"]?.jsonArray ?: JsonArray(emptyList())
        val originalChannels = original.channels
        for (element in channelsJson) {
            val obj = element.jsonObject
            // Entries without an integer index are ignored.
            val index = obj["index"]?.jsonPrimitive?.intOrNull ?: continue
            val name = obj["settings"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull ?: ""
            val pskB64 = obj["settings"]?.jsonObject?.get("psk")?.jsonPrimitive?.contentOrNull
            // An empty or absent psk string yields null rather than an empty array. A non-empty
            // but malformed string throws.
            val psk = if (!pskB64.isNullOrEmpty()) base64Decode(pskB64) else null
            // A channel index that is not in the original is compared against an empty string, so
            // it is always reported as a change.
            val originalJson = originalChannels[index]?.let { channelToJson(it).toString() } ?: ""
            // The whole channel object is compared, so editing only the role still produces a
            // Channel change, even though that change carries only name and psk.
            if (element.toString() != originalJson) {
                changes.add(SectionChange.Channel(index, name, psk))
            }
        }
        return changes
    }

    // ── LoRa section builders ─────────────────────────────────────────────

    fun buildLoRaSection(currentBytes: ByteArray, network: Network): ByteArray {
        // Type 5 is the LoRa schema. The current section is decoded first, so fields the Network
        // does not supply (region, hop limit, unknown _f fields) keep their present values.
        val schema = CONFIG_SCHEMAS[5]!!
        val json = sectionToJson(currentBytes, schema).toMutableMap()
        // usePreset is turned off, and modemPreset is still written as the name of enum value 0,
        // LONG_FAST. The ?: fallback only matters if the map lacked key 0.
        json["usePreset"] = JsonPrimitive(false)
        json["modemPreset"] = JsonPrimitive(MODEM_PRESET_ENUM[0] ?: "LONG_FAST")
        // Each Network value is written only when it is non-null. The bandwidth goes through
        // MeshtasticPacketParser.bandwidthHzToKhz and is skipped if that returns null.
        network.bandwidth?.let { MeshtasticPacketParser.bandwidthHzToKhz(it) }?.let { json["bandwidth"] = JsonPrimitive(it) }
        network.spreadFactor?.let { json["spreadFactor"] = JsonPrimitive(it) }
        // Frequency in Hz is later divided by 1_000_000f for the float MHz field, so 915000000
        // becomes 915.0.
        network.frequencySlot?.let { json["channelNum"] = JsonPrimitive(it) }
        // Frequency is stored in Hz; overrideFrequency is in MHz.
        network.frequency?.let { json["overrideFrequency"] = JsonPrimitive(it / 1_000_000f) }
        // Fields are encoded in the map's key order. Keys already present keep their decoded
        // position, and newly added keys come after them.
        return sectionFromJson(JsonObject(json), schema)
    }

    /**
     * Same decode, overwrite and encode round trip as buildLoRaSection, touching only codingRate
     * and txPower. txPower goes through the Int32 spec.
     */
    fun buildLoRaRadioOverrides(currentBytes: ByteArray, codingRate: Int, txPower: Int): ByteArray {
        val schema = CONFIG_SCHEMAS[5]!!
        val json = sectionToJson(currentBytes, schema).toMutableMap()
        json["codingRate"] = JsonPrimitive(codingRate)
        json["txPower"] = JsonPrimitive(txPower)
        return sectionFromJson(JsonObject(json), schema)
    }

    /** Returns a copy of [currentBytes] (a config_device section) with "role" set to [role]. */
    fun buildDeviceRoleOverride(
        currentBytes: ByteArray,
        role: Int,
    ): ByteArray {
        val schema = CONFIG_SCHEMAS[0]!!
        val json = sectionToJson(currentBytes, schema).toMutableMap()
        // The role is stored as a JSON number, not a name. writeFieldFromJson finds no name
        // matching text like "2" and falls back to intOrNull, so any integer is written as given,
        // including one missing from ROLE_ENUM.
        json["role"] = JsonPrimitive(role)
        return sectionFromJson(JsonObject(json), schema)
    }

    /** Returns the device role integer from a config_device section, or null if absent / not parseable. */
    fun readDeviceRole(deviceSectionBytes: ByteArray): Int? {
        val schema = CONFIG_SCHEMAS[0]!!
        val json = sectionToJson(deviceSectionBytes, schema)
        // A section without field 1 returns null rather than 0.
        val prim = json["role"]?.jsonPrimitive ?: return null
        // sectionToJson shows known roles by name and unknown ones as decimal text. intOrNull
        // catches the decimal case, for example "3" gives 3. The name lookup below maps "ROUTER"
        // back to 2.
        prim.intOrNull?.let { return it }
        return ROLE_ENUM.entries.firstOrNull { it.value == prim.content }?.key
    }

    /** Returns the "configOkToMqtt" flag from a config_lora section, or false if absent. */
    fun readLoRaOkToMqtt(loraSectionBytes: ByteArray): Boolean {
        val schema = CONFIG_SCHEMAS[5]!!
        val json = sectionToJson(loraSectionBytes, schema)
        // An absent field, or one that is not a boolean, reads as false.
        return json["configOkToMqtt"]?.jsonPrimitive?.booleanOrNull ?: false
    }

    /**
     * Returns a copy of [currentBytes] (a config_lora section) with "configOkToMqtt" set to [enabled].
     * All other fields are preserved through binary passthrough.
     */
    fun buildLoRaOkToMqtt(
        currentBytes: ByteArray,
        enabled: Boolean,
    ): ByteArray {
        // The boolean is encoded explicitly, so false is written as varint 0 rather than being
        // left out.
        val schema = CONFIG_SCHEMAS[5]!!
        val json = sectionToJson(currentBytes, schema).toMutableMap()
        json["configOkToMqtt"] = JsonPrimitive(enabled)
        return sectionFromJson(JsonObject(json), schema)
    }

    /** Returns the coding rate from a config_lora section, or null if absent / not parseable. */
    fun readLoRaCodingRate(loraSectionBytes: ByteArray): Int? {
        val schema = CONFIG_SCHEMAS[5]!!
        val json = sectionToJson(loraSectionBytes, schema)
        // codingRate is a plain UInt32 spec, so intOrNull succeeds whenever the field exists.
        return json["codingRate"]?.jsonPrimitive?.intOrNull
    }

    /** Returns a copy of [loraSectionBytes] with "codingRate" set to [newCr]. */
    fun withLoRaCodingRate(
        loraSectionBytes: ByteArray,
        newCr: Int,
    ): ByteArray {
        // Same round trip as buildLoRaRadioOverrides, changing only codingRate.
        val schema = CONFIG_SCHEMAS[5]!!
        val json = sectionToJson(loraSectionBytes, schema).toMutableMap()
        json["codingRate"] = JsonPrimitive(newCr)
        return sectionFromJson(JsonObject(json), schema)
    }

    /** Returns the "nodeStatus" field from a module_config_statusmessage section, or null if absent/empty. */
    fun readStatusMessage(sectionBytes: ByteArray): String? {
        // Module type 13 (statusMessage) has one known field, nodeStatus.
        val schema = MODULE_CONFIG_SCHEMAS[13]!!
        val json = sectionToJson(sectionBytes, schema)
        val value = json["nodeStatus"]?.jsonPrimitive?.contentOrNull
        // An empty string is reported as null, the same as an absent field.
        return value?.takeIf { it.isNotEmpty() }
    }

    /** Returns a copy of [currentBytes] with "nodeStatus" set to [status]. */
    fun withStatusMessage(
        currentBytes: ByteArray,
        status: String,
    ): ByteArray {
        val schema = MODULE_CONFIG_SCHEMAS[13]!!
        val json = sectionToJson(currentBytes, schema).toMutableMap()
        // An empty status is still written, as a zero-length string field rather than being
        // omitted.
        json["nodeStatus"] = JsonPrimitive(status)
        return sectionFromJson(JsonObject(json), schema)
    }

    /**
     * Returns the public key bytes from a config_security section,
     * or null if the key is absent.
     */
    fun readSecurityPublicKey(securitySectionBytes: ByteArray): ByteArray? {
        val schema = CONFIG_SCHEMAS[7]!!
        val json = sectionToJson(securitySectionBytes, schema)
        // An absent key returns null. The text comes from base64Encode in sectionToJson, so it
        // always decodes.
        val b64 = json["publicKey"]?.jsonPrimitive?.contentOrNull ?: return null
        return base64Decode(b64)
    }

    /**
     * Returns the private key bytes from a config_security section,
     * or null if the key is absent.
     */
    fun readSecurityPrivateKey(securitySectionBytes: ByteArray): ByteArray? {
        // Same lookup as readSecurityPublicKey, on field 2 instead of field 1.
        val schema = CONFIG_SCHEMAS[7]!!
        val json = sectionToJson(securitySectionBytes, schema)
        val b64 = json["privateKey"]?.jsonPrimitive?.contentOrNull ?: return null
        return base64Decode(b64)
    }

    /**
     * Returns a copy of [currentBytes] (a config_security section) with "privateKey" set to
     * [privateKey] and "publicKey" removed.
     * All other security fields are preserved through binary passthrough.
     */
    fun buildSecurityWithPrivateKey(
        currentBytes: ByteArray,
        privateKey: ByteArray,
    ): ByteArray {
        val schema = CONFIG_SCHEMAS[7]!!
        val json = sectionToJson(currentBytes, schema).toMutableMap()
        // The key is held as base64 in the map and decoded again by the Bytes spec during
        // encoding.
        json["privateKey"] = JsonPrimitive(base64Encode(privateKey))
        // With the key removed, sectionFromJson writes no field 1 at all. The result carries the
        // private key and no public key.
        json.remove("publicKey")
        return sectionFromJson(JsonObject(json), schema)
    }

    /**
     * How the Meshtastic position fields should be configured for the
     * "Share position" setting.
     */
    enum class PositionMode {
        /** No position broadcasts. */
        OFF,

        /** Fixed position, broadcast every [POSITION_BROADCAST_SECS_DEFAULT] seconds without smart broadcast. */
        FIXED,

        /**
         * Device-GPS sharing. Uses smart broadcast at 100m/600s with a 240s update interval.
         */
        DEVICE,

        /**
         * Phone provides position. GPS disabled, smart broadcast at the same thresholds as [DEVICE].
         */
        PHONE,

        /** Fields don't match any known mode (e.g. left in a bad state by a hand-edit). */
        MISMATCH,
    }

    /**
     * Reads the "node sharing" disposition from a config_position section.
     * Returns [PositionMode.MISMATCH] if the section is null or matches no state.
     */
    fun readPositionMode(
        positionBytes: ByteArray?,
        phoneProvides: Boolean,
    ): PositionMode {
        // A null section is treated like an unrecognised one, not as OFF.
        if (positionBytes == null) return PositionMode.MISMATCH
        val schema = CONFIG_SCHEMAS[1]!!
        val json = sectionToJson(positionBytes, schema)
        // Absent fields take their zero meaning: gpsMode DISABLED (enum 0), booleans false,
        // numbers 0. So an empty section read with phoneProvides false matches OFF.
        val gpsModeName = json["gpsMode"]?.jsonPrimitive?.content ?: "DISABLED"
        val fixed = json["fixedPosition"]?.jsonPrimitive?.booleanOrNull ?: false
        val bcast = json["positionBroadcastSecs"]?.jsonPrimitive?.intOrNull ?: 0
        val smart = json["positionBroadcastSmartEnabled"]?.jsonPrimitive?.booleanOrNull ?: false
        val sdist = json["broadcastSmartMinimumDistance"]?.jsonPrimitive?.intOrNull ?: 0
        val sintv = json["broadcastSmartMinimumIntervalSecs"]?.jsonPrimitive?.intOrNull ?: 0
        val uintv = json["gpsUpdateInterval"]?.jsonPrimitive?.intOrNull ?: 0

        // Branches are tried in order. FIXED ignores the smart thresholds and the update interval.
        // DEVICE and PHONE need identical broadcast and smart settings and differ only in gpsMode
        // and phoneProvides. A DISABLED section with smart values, read while phoneProvides is
        // false, therefore falls through to MISMATCH.
        return when {
            fixed &&
                gpsModeName == "DISABLED" &&
                bcast == POSITION_BROADCAST_SECS_DEFAULT &&
                !smart -> PositionMode.FIXED

            gpsModeName == "ENABLED" &&
                !fixed &&
                bcast == POSITION_BROADCAST_SECS_DEFAULT &&
                smart &&
                sdist == SMART_MINIMUM_DISTANCE &&
                sintv == SMART_MINIMUM_INTERVAL_SECS &&
                uintv == GPS_UPDATE_INTERVAL_SMART -> {
                PositionMode.DEVICE
            }

            phoneProvides &&
                gpsModeName == "DISABLED" &&
                !fixed &&
                bcast == POSITION_BROADCAST_SECS_DEFAULT &&
                smart &&
                sdist == SMART_MINIMUM_DISTANCE &&
                sintv == SMART_MINIMUM_INTERVAL_SECS &&
                uintv == GPS_UPDATE_INTERVAL_SMART -> {
                PositionMode.PHONE
            }

            // OFF requires phoneProvides to be false. The same all-off fields read with
            // phoneProvides true give MISMATCH.
            !phoneProvides &&
                gpsModeName == "DISABLED" &&
                !fixed &&
                bcast == POSITION_BROADCAST_OFF &&
                !smart -> PositionMode.OFF

            else -> PositionMode.MISMATCH
        }
    }

    /**
     * Returns a copy of [currentBytes] (a config_position section) with the
     * position-sharing fields set to the requested [mode]. All other
     * position-section fields are preserved through the binary round-trip.
     *
     * `positionFlags` is set for FIXED (`POS_FLAG_ALTITUDE`) and DEVICE/PHONE (`0`).
     * [PositionMode.MISMATCH] is not writable.
     */
    fun buildPositionSection(
        currentBytes: ByteArray,
        mode: PositionMode,
    ): ByteArray {
        val schema = CONFIG_SCHEMAS[1]!!
        val json = sectionToJson(currentBytes, schema).toMutableMap()

        // Each mode writes every field that readPositionMode checks for it. FIXED and DEVICE read
        // back as themselves whatever phoneProvides is. PHONE reads back only with true, and OFF
        // only with false.
        when (mode) {
            // OFF leaves the smart distance, the intervals and positionFlags at whatever the
            // section already held, because readPositionMode does not check them for OFF.
            PositionMode.OFF -> {
                json["gpsMode"] = JsonPrimitive("DISABLED")
                json["fixedPosition"] = JsonPrimitive(false)
                json["positionBroadcastSecs"] = JsonPrimitive(POSITION_BROADCAST_OFF)
                json["positionBroadcastSmartEnabled"] = JsonPrimitive(false)
            }

            PositionMode.FIXED -> {
                json["gpsMode"] = JsonPrimitive("DISABLED")
                json["fixedPosition"] = JsonPrimitive(true)
                json["positionBroadcastSecs"] = JsonPrimitive(POSITION_BROADCAST_SECS_DEFAULT)
                json["positionBroadcastSmartEnabled"] = JsonPrimitive(false)
                // POS_FLAG_ALTITUDE is 1. DEVICE and PHONE write 0 instead, clearing every flag.
                json["positionFlags"] = JsonPrimitive(POS_FLAG_ALTITUDE)
            }

            PositionMode.DEVICE,
            PositionMode.PHONE,
            -> {
                // gpsMode is written as an enum name and encoded through the reverse map of
                // GPS_MODE_ENUM.
                json["gpsMode"] = JsonPrimitive(if (mode == PositionMode.DEVICE) "ENABLED" else "DISABLED")
                json["fixedPosition"] = JsonPrimitive(false)
                json["positionBroadcastSecs"] = JsonPrimitive(POSITION_BROADCAST_SECS_DEFAULT)
                json["positionBroadcastSmartEnabled"] = JsonPrimitive(true)
                json["broadcastSmartMinimumDistance"] = JsonPrimitive(SMART_MINIMUM_DISTANCE)
                json["broadcastSmartMinimumIntervalSecs"] = JsonPrimitive(SMART_MINIMUM_INTERVAL_SECS)
                json["gpsUpdateInterval"] = JsonPrimitive(GPS_UPDATE_INTERVAL_SMART)
                json["positionFlags"] = JsonPrimitive(0)
            }

            // error throws IllegalStateException, so callers must pick a concrete mode.
            PositionMode.MISMATCH -> error("MISMATCH is not writable; reset via OFF first")
        }
        return sectionFromJson(JsonObject(json), schema)
    }

    /** Broadcast interval written for FIXED, DEVICE and PHONE. */
    const val POSITION_BROADCAST_SECS_DEFAULT = 169200

    /** `positionBroadcastSecs` written for OFF. */
    const val POSITION_BROADCAST_OFF = 0

    /** DEVICE/PHONE smart-mode thresholds. */
    const val SMART_MINIMUM_DISTANCE = 100

    /**
     * Like the distance threshold, these values must match exactly for readPositionMode to report
     * DEVICE or PHONE.
     */
    const val SMART_MINIMUM_INTERVAL_SECS = 600
    const val GPS_UPDATE_INTERVAL_SMART = 240

    /**
     * Same key as the statusMessage entries in MODULE_CONFIG_SCHEMAS and MODULE_CONFIG_TYPE_NAMES.
     */
    const val MODULE_TYPE_STATUS_MESSAGE = 13

    // Position flag value (ALTITUDE only).
    private const val POS_FLAG_ALTITUDE = 1

    /** A position truncated to the cell of a given precision; precisionBits ≥ 32 keeps the exact point. */
    data class TruncatedPosition(val precisionBits: Int, val latitudeE7: Int, val longitudeE7: Int) {
        /**
         * E7 integers are divided by 10^7 to give degrees, so 123437056 becomes 12.3437056.
         */
        val latitude: Double get() = latitudeE7 / 1e7
        /**
         * cellHalfDegrees below converts 2^(31 - p) from E7 units to degrees, which matches the
         * offset that truncatePosition adds. For p = 16 it is 32768 / 1e7 = 0.0032768.
         */
        val longitude: Double get() = longitudeE7 / 1e7

        // Half the cell width in degrees; 0 at full precision.
        val cellHalfDegrees: Double get() = if (precisionBits >= 32) 0.0 else (1L shl (31 - precisionBits)) / 1e7
    }

    /**
     * Cell centre for the given [precisionBits]. The mask drops the low `32 - p` bits and
     * the `+ 2^(31 - p)` adds half that block back so the point lands at the centre rather
     * than the south-west corner.
     */
    fun truncatePosition(
        latitudeE7: Int,
        longitudeE7: Int,
        precisionBits: Int,
    ): TruncatedPosition {
        // At 32 bits or more nothing is dropped, so the input is returned unchanged before the
        // shifts below run.
        if (precisionBits >= 32) return TruncatedPosition(precisionBits, latitudeE7, longitudeE7)
        // For p = 16 the mask clears the low 16 bits. Working in Long keeps negative coordinates
        // sign-extended, so they round towards more negative values just as positive ones round
        // down.
        val mask: Long = ((1 shl (32 - precisionBits)) - 1).toLong().inv()
        val offset: Long = 1L shl (31 - precisionBits)
        // Example, p = 16: latitudeE7 123456789 (0x75BCD15) is masked to 0x75B0000, which is
        // 123404288. Adding the offset 32768 gives 123437056.
        return TruncatedPosition(
            precisionBits,
            ((latitudeE7.toLong() and mask) + offset).toInt(),
            ((longitudeE7.toLong() and mask) + offset).toInt(),
        )
    }

    /**
     * Reads `positionPrecision` from the module settings of a channel blob.
     * Returns null when the field is absent.
     */
    fun readChannelPositionPrecision(channelSectionBytes: ByteArray): Int? {
        // Walks three nested levels by hand: Channel field 2 (settings), then field 7 inside it,
        // then field 1 inside that, read as a varint. The first field 1 found wins. An empty blob
        // or any missing level gives null.
        if (channelSectionBytes.isEmpty()) return null
        val reader = ProtoReader(channelSectionBytes)
        while (reader.hasNext()) {
            val tag = reader.readTag()
            // readBytes consumes the field's payload, so when a nested scan finds nothing, the
            // outer loop carries on with the next field.
            if (tag == 2) {
                val settings = reader.readBytes()
                val sr = ProtoReader(settings)
                while (sr.hasNext()) {
                    val st = sr.readTag()
                    if (st == 7) {
                        val mod = sr.readBytes()
                        val mr = ProtoReader(mod)
                        while (mr.hasNext()) {
                            val mt = mr.readTag()
                            if (mt == 1) return mr.readVarint().toInt()
                            mr.skipCurrent()
                        }
                    } else {
                        sr.skipCurrent()
                    }
                }
            } else {
                reader.skipCurrent()
            }
        }
        return null
    }

    // ── Config / ModuleConfig / Channel → JSON ────────────────────────────

    private fun sectionToJson(
        bytes: ByteArray,
        schema: Map<Int, FieldSpec>?,
    ): JsonObject {
        // Collect all fields: fieldNum → list of (wireType, rawBytes) for repeated fields
        val fields = LinkedHashMap<Int, MutableList<Pair<Int, ByteArray>>>()
        // The first pass buckets every field by number, keeping occurrences in wire order. Because
        // the map is a LinkedHashMap, the JSON keys follow the order in which fields first appear.
        val reader = ProtoReader(bytes)
        while (reader.hasNext()) {
            val fieldNum = reader.readTag()
            val wireType = reader.wireType
            // Varint and fixed32 values are re-encoded to their wire bytes so every kind shares
            // one ByteArray form. Length-delimited fields keep only their payload. Other wire
            // types are skipped and never appear in the JSON.
            val raw =
                when (wireType) {
                    0 -> encodeVarintBytes(reader.readVarint())
                    2 -> reader.readBytes()
                    5 -> encodeFixed32Bytes(reader.readFixed32())
                    else -> {
                        reader.skipCurrent()
                        continue
                    }
                }
            fields.getOrPut(fieldNum) {
                mutableListOf()
            }.add(wireType to raw)
        }

        return buildJsonObject {
            for ((fieldNum, rawList) in fields) {
                // A null schema makes every field unknown.
                val spec = schema?.get(fieldNum)
                if (spec != null) {
                    fieldToJson(spec, rawList)
                } else {
                    // Unknown field: use _f<num> key, store the re-encoded field as base64
                    val (wireType, raw) = rawList.first()
                    val key = "_f$fieldNum"
                    put(key, base64Encode(encodeRawField(fieldNum, wireType, raw)))
                }
            }
        }
    }

    /**
     * Adds the JSON entry for one known field. rawList holds every occurrence as a (wireType,
     * bytes) pair, with varint and fixed32 values already in wire form.
     */
    private fun JsonObjectBuilder.fieldToJson(
        spec: FieldSpec,
        rawList: List<Pair<Int, ByteArray>>,
    ) {
        when (spec) {
            is FieldSpec.RepeatedUInt32 -> {
                put(
                    spec.name,
                    buildJsonArray {
                        // Each occurrence adds its numbers to the array, in wire order. A packed
                        // occurrence (wire type 2) holds several varints back to back.
                        for ((wireType, raw) in rawList) {
                            if (wireType == 2) {
                                val r = ProtoReader(raw)
                                while (r.hasNext()) add(JsonPrimitive(r.readVarint()))
                            } else {
                                add(JsonPrimitive(decodeVarintBytes(raw)))
                            }
                        }
                    },
                )
            }

            is FieldSpec.RepeatedBytes -> {
                put(
                    spec.name,
                    buildJsonArray {
                        for ((_, raw) in rawList) add(JsonPrimitive(base64Encode(raw)))
                    },
                )
            }

            else -> {
                // Singular fields: use the first occurrence
                val (_, raw) = rawList.first()
                // Singular fields take the first occurrence. Later duplicates are not shown and so
                // are not written back.
                when (spec) {
                    is FieldSpec.Bool -> {
                        // Any non-zero varint reads as true.
                        put(spec.name, JsonPrimitive(decodeVarintBytes(raw) != 0L))
                    }

                    is FieldSpec.UInt32,
                    is FieldSpec.Int32,
                    -> {
                        // toInt keeps the low 32 bits of the decoded Long.
                        put(spec.name, JsonPrimitive(decodeVarintBytes(raw).toInt()))
                    }

                    is FieldSpec.Float32 -> {
                        // decodeFixed32Bytes returns 0 for fewer than four bytes, which
                        // Float.fromBits shows as 0.0.
                        put(spec.name, JsonPrimitive(Float.fromBits(decodeFixed32Bytes(raw))))
                    }

                    is FieldSpec.Fixed32 -> {
                        put(spec.name, JsonPrimitive(decodeFixed32Bytes(raw).toLong() and 0xFFFFFFFFL))
                    }

                    is FieldSpec.Str -> {
                        // The string payload is decoded as UTF-8.
                        put(spec.name, JsonPrimitive(raw.decodeToString()))
                    }

                    is FieldSpec.Bytes -> {
                        put(spec.name, JsonPrimitive(base64Encode(raw)))
                    }

                    is FieldSpec.Enum -> {
                        val num = decodeVarintBytes(raw).toInt()
                        // Unknown enum numbers fall back to decimal text, so a region of 42 shows
                        // as "42".
                        put(spec.name, JsonPrimitive(spec.values[num] ?: num.toString()))
                    }

                    is FieldSpec.Message -> {
                        // The payload is parsed as a nested message with its own schema.
                        put(spec.name, sectionToJson(raw, spec.schema))
                    }

                    else -> { /* handled above */ }
                }
            }
        }
    }

    // ── JSON → Config / ModuleConfig ──────────────────────────────────────

    private fun sectionFromJson(
        json: JsonObject,
        schema: Map<Int, FieldSpec>?,
    ): ByteArray {
        // Fields are written in the key order of the JSON object. Nothing is sorted.
        val writer = ProtoWriter()
        // Inverts the schema to name -> (field number, spec). A null schema gives an empty lookup,
        // so only _f keys survive.
        val lookup = schema?.entries?.associate { (fieldNum, spec) -> spec.name to (fieldNum to spec) } ?: emptyMap()
        for ((key, value) in json) {
            // Keys starting with _f hold a complete tag-plus-value encoding and are copied as they
            // are. The number in the key is never read, so the field number comes from the bytes
            // themselves.
            if (key.startsWith("_f")) {
                writer.writeRaw(base64Decode(value.jsonPrimitive.content))
                continue
            }
            // Keys that are neither _f entries nor schema names are dropped.
            val (fieldNum, spec) = lookup[key] ?: continue
            writeFieldFromJson(writer, fieldNum, spec, value)
        }
        return writer.toByteArray()
    }

    /**
     * Encodes one known JSON value. The accessors used (boolean, long, float, jsonObject,
     * jsonArray) throw when the JSON holds the wrong kind of value, so bad input surfaces as an
     * exception from computeChanges or the builders.
     */
    private fun writeFieldFromJson(
        writer: ProtoWriter,
        fieldNum: Int,
        spec: FieldSpec,
        value: JsonElement,
    ) {
        when (spec) {
            is FieldSpec.Bool -> {
                writer.writeTag(fieldNum, 0)
                // Booleans are always written, with false as varint 0, so false becomes an
                // explicit field rather than an omitted one.
                writer.writeVarint(if (value.jsonPrimitive.boolean) 1L else 0L)
            }

            is FieldSpec.UInt32,
            is FieldSpec.Int32,
            -> {
                writer.writeTag(fieldNum, 0)
                // JsonPrimitive.long parses the number's text, so an integer field must be written
                // without a fraction: 5, not 5.0.
                writer.writeVarint(value.jsonPrimitive.long)
            }

            is FieldSpec.Float32 -> {
                writer.writeTag(fieldNum, 5)
                // Text such as 915.0 is parsed and stored as its IEEE 754 bit pattern in four
                // bytes.
                writer.writeFixed32(value.jsonPrimitive.float.toBits())
            }

            is FieldSpec.Fixed32 -> {
                writer.writeTag(fieldNum, 5)
                writer.writeFixed32(value.jsonPrimitive.long.toInt())
            }

            is FieldSpec.Str -> {
                val bytes = value.jsonPrimitive.content.encodeToByteArray()
                writer.writeTag(fieldNum, 2)
                writer.writeBytes(bytes)
            }

            is FieldSpec.Bytes -> {
                writer.writeTag(fieldNum, 2)
                writer.writeBytes(base64Decode(value.jsonPrimitive.content))
            }

            is FieldSpec.Enum -> {
                val name = value.jsonPrimitive.content
                // A name lookup comes first, then a number given directly (as a JSON number or a
                // decimal string), and finally 0. For example, "LONG_SLOW" gives 1, "42" gives 42
                // and "bogus" gives 0.
                val num = spec.reverse[name] ?: value.jsonPrimitive.intOrNull ?: 0
                writer.writeTag(fieldNum, 0)
                writer.writeVarint(num.toLong())
            }

            is FieldSpec.Message -> {
                // Nested objects are encoded recursively and written as a length-delimited field.
                val nested = sectionFromJson(value.jsonObject, spec.schema)
                writer.writeTag(fieldNum, 2)
                writer.writeBytes(nested)
            }

            is FieldSpec.RepeatedUInt32 -> {
                // Each array element gets its own tag and varint, in unpacked form. An empty array
                // writes nothing.
                for (elem in value.jsonArray) {
                    writer.writeTag(fieldNum, 0)
                    writer.writeVarint(elem.jsonPrimitive.long)
                }
            }

            is FieldSpec.RepeatedBytes -> {
                for (elem in value.jsonArray) {
                    writer.writeTag(fieldNum, 2)
                    writer.writeBytes(base64Decode(elem.jsonPrimitive.content))
                }
            }
        }
    }

    // ── Channel → JSON ────────────────────────────────────────────────────

    /**
     * Extracts name and PSK from a stored channel proto blob.
     * Returns null if the blob is empty.
     */
    fun readChannelNameAndPsk(channelSectionBytes: ByteArray): Pair<String, ByteArray?>? {
        // Channel field 2 is the settings message, and inside it field 2 is the PSK and field 3 is
        // the name. If either repeats, the last occurrence wins. A non-empty blob with no settings
        // returns ("", null).
        if (channelSectionBytes.isEmpty()) return null
        var name = ""
        var psk: ByteArray? = null
        val reader = ProtoReader(channelSectionBytes)
        while (reader.hasNext()) {
            val tag = reader.readTag()
            if (tag == 2) {
                // nested ChannelSettings
                val s = reader.readBytes()
                val sr = ProtoReader(s)
                while (sr.hasNext()) {
                    val st = sr.readTag()
                    when (st) {
                        2 -> psk = sr.readBytes()
                        3 -> name = sr.readString()
                        else -> sr.skipCurrent()
                    }
                }
            } else {
                reader.skipCurrent()
            }
        }
        return name to psk
    }

    /**
     * Builds the channel JSON by hand rather than through a schema. It keeps only the index (field
     * 1), the settings name and psk, and the role (field 3), so other channel fields are neither
     * shown nor editable.
     */
    private fun channelToJson(bytes: ByteArray): JsonObject {
        var index = 0
        var name = ""
        var psk: ByteArray? = null
        // The defaults match absent fields: index 0, an empty name, no PSK and role 0 (DISABLED).
        var roleNum = 0
        val reader = ProtoReader(bytes)
        while (reader.hasNext()) {
            val tag = reader.readTag()
            when (tag) {
                1 -> index = reader.readVarint().toInt()
                2 -> {
                    val s = reader.readBytes()
                    val sr = ProtoReader(s)
                    while (sr.hasNext()) {
                        val st = sr.readTag()
                        when (st) {
                            2 -> psk = sr.readBytes()
                            3 -> name = sr.readString()
                            else -> sr.skipCurrent()
                        }
                    }
                }

                3 -> roleNum = reader.readVarint().toInt()
                else -> reader.skipCurrent()
            }
        }
        return buildJsonObject {
            put("index", JsonPrimitive(index))
            put(
                "settings",
                buildJsonObject {
                    put("name", JsonPrimitive(name))
                    // A missing PSK and an empty one both become "", which computeChanges maps
                    // back to null.
                    put("psk", JsonPrimitive(psk?.let { base64Encode(it) } ?: ""))
                },
            )
            // Unknown role numbers appear as decimal text.
            put("role", JsonPrimitive(CHANNEL_ROLE_ENUM[roleNum] ?: roleNum.toString()))
        }
    }

    // ── Enum names ────────────────────────────────────────────────────────

    private val ROLE_ENUM: Map<Int, String> =
        mapOf(
            0 to "CLIENT",
            1 to "CLIENT_MUTE",
            2 to "ROUTER",
            5 to "TRACKER",
            6 to "SENSOR",
            7 to "TAK",
            8 to "CLIENT_HIDDEN",
            9 to "LOST_AND_FOUND",
            10 to "TAK_TRACKER",
            11 to "ROUTER_LATE",
            12 to "CLIENT_BASE",
        )

    private val REBROADCAST_ENUM: Map<Int, String> =
        mapOf(
            0 to "ALL",
            1 to "ALL_SKIP_DECODING",
            2 to "LOCAL_ONLY",
            3 to "KNOWN_ONLY",
            4 to "NONE",
            5 to "CORE_PORTNUMS_ONLY",
        )

    /**
     * Entry 0 supplies the modemPreset name that buildLoRaSection writes.
     */
    private val MODEM_PRESET_ENUM: Map<Int, String> =
        mapOf(
            0 to "LONG_FAST",
            1 to "LONG_SLOW",
            2 to "VERY_LONG_SLOW",
            3 to "MEDIUM_SLOW",
            4 to "MEDIUM_FAST",
            5 to "SHORT_SLOW",
            6 to "SHORT_FAST",
            7 to "LONG_MODERATE",
            8 to "SHORT_TURBO",
            9 to "LONG_TURBO",
            10 to "LITE_FAST",
            11 to "LITE_SLOW",
            12 to "NARROW_FAST",
            13 to "NARROW_SLOW",
        )

    private val REGION_ENUM: Map<Int, String> =
        mapOf(
            0 to "UNSET",
            1 to "US",
            2 to "EU_433",
            3 to "EU_868",
            4 to "CN",
            5 to "JP",
            6 to "ANZ",
            7 to "KR",
            8 to "TW",
            9 to "RU",
            10 to "IN",
            11 to "NZ_865",
            12 to "TH",
            13 to "LORA_24",
            14 to "UA_433",
            15 to "UA_868",
            16 to "MY_433",
            17 to "MY_919",
            18 to "SG_923",
        )

    private val BT_PAIRING_ENUM: Map<Int, String> =
        mapOf(
            0 to "RANDOM_PIN",
            1 to "FIXED_PIN",
            2 to "NO_PIN",
        )

    /**
     * readPositionMode compares these names literally and buildPositionSection writes them, so
     * renaming an entry affects both.
     */
    private val GPS_MODE_ENUM: Map<Int, String> =
        mapOf(
            0 to "DISABLED",
            1 to "ENABLED",
            2 to "NOT_PRESENT",
        )

    private val ADDR_MODE_ENUM: Map<Int, String> =
        mapOf(
            0 to "DHCP",
            1 to "STATIC",
        )

    private val DISPLAY_MODE_ENUM: Map<Int, String> =
        mapOf(
            0 to "DEFAULT",
            1 to "TWOCOLOR",
            2 to "INVERTED",
            3 to "COLOR",
        )

    private val DISPLAY_UNITS_ENUM: Map<Int, String> =
        mapOf(
            0 to "METRIC",
            1 to "IMPERIAL",
        )

    /**
     * Used for display in channelToJson only. SectionChange.Channel carries no role.
     */
    private val CHANNEL_ROLE_ENUM: Map<Int, String> =
        mapOf(
            0 to "DISABLED",
            1 to "PRIMARY",
            2 to "SECONDARY",
        )

    // ── Schemas ───────────────────────────────────────────────────────────

    private val IPV4_SCHEMA: Map<Int, FieldSpec> =
        mapOf(
            1 to FieldSpec.Fixed32("ip"),
            2 to FieldSpec.Fixed32("gateway"),
            3 to FieldSpec.Fixed32("subnet"),
            4 to FieldSpec.Fixed32("dns"),
        )

    /**
     * Field 1 here is the same field that readChannelPositionPrecision reads by number.
     */
    private val MODULE_SETTINGS_SCHEMA: Map<Int, FieldSpec> =
        mapOf(
            1 to FieldSpec.UInt32("positionPrecision"),
            2 to FieldSpec.Bool("isClientMuted"),
        )

    private val CHANNEL_SETTINGS_SCHEMA: Map<Int, FieldSpec> =
        mapOf(
            2 to FieldSpec.Bytes("psk"),
            3 to FieldSpec.Str("name"),
            7 to FieldSpec.Message("moduleSettings", MODULE_SETTINGS_SCHEMA),
        )

    /**
     * Keyed by config type, using the same numbers as CONFIG_TYPE_NAMES. Types 8 and 9 have no
     * entry, so their sections appear entirely as _f entries. Field numbers missing inside a
     * schema, such as 2 and 3 in device, also become _f keys.
     */
    private val CONFIG_SCHEMAS: Map<Int, Map<Int, FieldSpec>> =
        mapOf(
            0 to
                mapOf(
                    1 to FieldSpec.Enum("role", ROLE_ENUM),
                    4 to FieldSpec.UInt32("buttonGpio"),
                    5 to FieldSpec.UInt32("buzzerGpio"),
                    6 to FieldSpec.Enum("rebroadcastMode", REBROADCAST_ENUM),
                    7 to FieldSpec.UInt32("nodeInfoBroadcastSecs"),
                    8 to FieldSpec.Bool("doubleTapAsButtonPress"),
                    10 to FieldSpec.Bool("disableTripleClick"),
                    11 to FieldSpec.Str("tzdef"),
                    12 to FieldSpec.Bool("ledHeartbeatDisabled"),
                ),
            1 to
                mapOf(
                    1 to FieldSpec.UInt32("positionBroadcastSecs"),
                    2 to FieldSpec.Bool("positionBroadcastSmartEnabled"),
                    3 to FieldSpec.Bool("fixedPosition"),
                    5 to FieldSpec.UInt32("gpsUpdateInterval"),
                    7 to FieldSpec.UInt32("positionFlags"),
                    10 to FieldSpec.UInt32("broadcastSmartMinimumDistance"),
                    11 to FieldSpec.UInt32("broadcastSmartMinimumIntervalSecs"),
                    13 to FieldSpec.Enum("gpsMode", GPS_MODE_ENUM),
                ),
            2 to
                mapOf(
                    1 to FieldSpec.Bool("isPowerSaving"),
                    2 to FieldSpec.UInt32("onBatteryShutdownAfterSecs"),
                    3 to FieldSpec.Float32("adcMultiplierOverride"),
                    4 to FieldSpec.UInt32("waitBluetoothSecs"),
                    6 to FieldSpec.UInt32("sdsSecs"),
                    7 to FieldSpec.UInt32("lsSecs"),
                    8 to FieldSpec.UInt32("minWakeSecs"),
                    9 to FieldSpec.UInt32("deviceBatteryInaAddress"),
                ),
            3 to
                mapOf(
                    1 to FieldSpec.Bool("wifiEnabled"),
                    3 to FieldSpec.Str("wifiSsid"),
                    4 to FieldSpec.Str("wifiPsk"),
                    5 to FieldSpec.Str("ntpServer"),
                    6 to FieldSpec.Bool("ethEnabled"),
                    7 to FieldSpec.Enum("addressMode", ADDR_MODE_ENUM),
                    8 to FieldSpec.Message("ipv4Config", IPV4_SCHEMA),
                    9 to FieldSpec.Str("rsyslogServer"),
                ),
            4 to
                mapOf(
                    1 to FieldSpec.UInt32("screenOnSecs"),
                    3 to FieldSpec.UInt32("autoScreenCarouselSecs"),
                    5 to FieldSpec.Bool("flipScreen"),
                    6 to FieldSpec.Enum("units", DISPLAY_UNITS_ENUM),
                    8 to FieldSpec.Enum("displaymode", DISPLAY_MODE_ENUM),
                    9 to FieldSpec.Bool("headingBold"),
                    10 to FieldSpec.Bool("wakeOnTapOrMotion"),
                    12 to FieldSpec.Bool("use12hClock"),
                    13 to FieldSpec.Bool("useLongNodeName"),
                    14 to FieldSpec.Bool("enableMessageBubbles"),
                ),
            5 to
                mapOf(
                    1 to FieldSpec.Bool("usePreset"),
                    2 to FieldSpec.Enum("modemPreset", MODEM_PRESET_ENUM),
                    3 to FieldSpec.UInt32("bandwidth"),
                    4 to FieldSpec.UInt32("spreadFactor"),
                    5 to FieldSpec.UInt32("codingRate"),
                    6 to FieldSpec.Float32("frequencyOffset"),
                    7 to FieldSpec.Enum("region", REGION_ENUM),
                    8 to FieldSpec.UInt32("hopLimit"),
                    9 to FieldSpec.Bool("txEnabled"),
                    10 to FieldSpec.Int32("txPower"),
                    11 to FieldSpec.UInt32("channelNum"),
                    12 to FieldSpec.Bool("overrideDutyCycle"),
                    13 to FieldSpec.Bool("sx126xRxBoostedGain"),
                    14 to FieldSpec.Float32("overrideFrequency"),
                    15 to FieldSpec.Bool("paFanDisabled"),
                    103 to FieldSpec.RepeatedUInt32("ignoreIncoming"),
                    104 to FieldSpec.Bool("ignoreMqtt"),
                    105 to FieldSpec.Bool("configOkToMqtt"),
                ),
            6 to
                mapOf(
                    1 to FieldSpec.Bool("enabled"),
                    2 to FieldSpec.Enum("mode", BT_PAIRING_ENUM),
                    3 to FieldSpec.UInt32("fixedPin"),
                ),
            7 to
                mapOf(
                    1 to FieldSpec.Bytes("publicKey"),
                    2 to FieldSpec.Bytes("privateKey"),
                    3 to FieldSpec.RepeatedBytes("adminKey"),
                    4 to FieldSpec.Bool("isManaged"),
                    5 to FieldSpec.Bool("serialEnabled"),
                    6 to FieldSpec.Bool("debugLogApiEnabled"),
                    8 to FieldSpec.Bool("adminChannelEnabled"),
                ),
        )

    /** Module config schemas: mqtt (0), telemetry (5), neighborInfo (9) and statusMessage (13). */
    private val MODULE_CONFIG_SCHEMAS: Map<Int, Map<Int, FieldSpec>> =
        mapOf(
            0 to
                mapOf(
                    1 to FieldSpec.Bool("enabled"),
                    2 to FieldSpec.Str("address"),
                    3 to FieldSpec.Str("username"),
                    4 to FieldSpec.Str("password"),
                    5 to FieldSpec.Bool("encryptionEnabled"),
                    6 to FieldSpec.Bool("jsonEnabled"),
                    7 to FieldSpec.Bool("tlsEnabled"),
                    8 to FieldSpec.Str("root"),
                    9 to FieldSpec.Bool("proxyToClientEnabled"),
                    10 to FieldSpec.Bool("mapReportingEnabled"),
                ),
            5 to
                mapOf(
                    1 to FieldSpec.UInt32("deviceUpdateInterval"),
                    2 to FieldSpec.UInt32("environmentUpdateInterval"),
                    3 to FieldSpec.Bool("environmentMeasurementEnabled"),
                    4 to FieldSpec.Bool("environmentScreenEnabled"),
                    5 to FieldSpec.Bool("environmentDisplayFahrenheit"),
                    6 to FieldSpec.Bool("airQualityEnabled"),
                    7 to FieldSpec.UInt32("airQualityInterval"),
                ),
            9 to
                mapOf(
                    1 to FieldSpec.Bool("enabled"),
                    2 to FieldSpec.UInt32("updateInterval"),
                    3 to FieldSpec.Bool("transmitOverLora"),
                ),
            13 to mapOf(1 to FieldSpec.Str("nodeStatus")),
        )

    /**
     * Maps each config type to its JSON key. computeChanges iterates this map, so only the types
     * listed here can produce Config changes.
     */
    private val CONFIG_TYPE_NAMES: Map<Int, String> =
        mapOf(
            0 to "device",
            1 to "position",
            2 to "power",
            3 to "network",
            4 to "display",
            5 to "lora",
            6 to "bluetooth",
            7 to "security",
            8 to "sessionkey",
            9 to "deviceUi",
        )

    /**
     * Every module type has a name, but only 0, 5, 9 and 13 have schemas. The rest render only as
     * _f entries.
     */
    private val MODULE_CONFIG_TYPE_NAMES: Map<Int, String> =
        mapOf(
            0 to "mqtt",
            1 to "serial",
            2 to "externalNotification",
            3 to "storeForward",
            4 to "rangeTest",
            5 to "telemetry",
            6 to "cannedMessage",
            7 to "audio",
            8 to "remoteHardware",
            9 to "neighborInfo",
            10 to "ambientLighting",
            11 to "detectionSensor",
            12 to "paxcounter",
            13 to "statusMessage",
        )

    // ── Encoding helpers ──────────────────────────────────────────────────

    private fun encodeVarintBytes(value: Long): ByteArray = ProtoWriter(10).also { it.writeVarint(value) }.toByteArray()

    /**
     * encodeVarintBytes above sizes its writer for 10 bytes, the longest varint a 64-bit value
     * needs. Empty input decodes to 0 without touching the reader.
     */
    private fun decodeVarintBytes(bytes: ByteArray): Long {
        if (bytes.isEmpty()) return 0L
        return ProtoReader(bytes).readVarint()
    }

    private fun encodeFixed32Bytes(value: Int): ByteArray = ProtoWriter(4).also { it.writeFixed32(value) }.toByteArray()

    /**
     * Fewer than four bytes decodes as 0.
     */
    private fun decodeFixed32Bytes(bytes: ByteArray): Int {
        if (bytes.size < 4) return 0
        return ProtoReader(bytes).readFixed32()
    }

    /**
     * Rebuilds a whole field from its tag and the raw value kept by sectionToJson. For wire type 2
     * the payload is written through writeBytes, while varint and fixed32 values are already in
     * wire form and copied as they are.
     */
    private fun encodeRawField(
        fieldNum: Int,
        wireType: Int,
        rawValue: ByteArray,
    ): ByteArray =
        ProtoWriter().also { w ->
            w.writeTag(fieldNum, wireType)
            when (wireType) {
                2 -> w.writeBytes(rawValue)
                0, 5 -> w.writeRaw(rawValue)
            }
        }.toByteArray()

    /**
     * Uses Kotlin's default Base64 alphabet, with padding.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private fun base64Encode(bytes: ByteArray): String = Base64.encode(bytes)

    /**
     * A decode failure throws, naming the text, so a mistyped value in an edit fails
     * computeChanges rather than being written as an empty value.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private fun base64Decode(s: String): ByteArray =
        try {
            Base64.decode(s)
        } catch (e: Exception) {
            throw IllegalArgumentException("Not valid base64: $s", e)
        }
}
