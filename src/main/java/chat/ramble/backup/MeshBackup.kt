/*
 * Defines the serializable root of a backup file, where an absent list reads as empty and an
 * absent version as the current one.
 *
 * Converts domain networks and nodes into a serializable backup record, writes it as JSON, and
 * reads such JSON back. encode maps each Network and Node through the private toBackup helpers and
 * wraps them, along with contact, infrastructure and contact-link lists, in a MeshBackup. That
 * backup is then written with a pretty-printing configuration that includes defaults. decode
 * parses with a tolerant configuration, and the public toNetwork and toNode extensions turn the
 * decoded records back into domain objects. The network pre-shared key is stored as Base64 text
 * rather than raw bytes.
 */
package chat.ramble.backup

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import kotlin.io.encoding.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The on-disk document. A single value type for every exportable category,
 * serialised as one object.
 */
@Serializable
data class MeshBackup(
    val version: Int = CURRENT_VERSION,
    val networks: List<NetworkBackup> = emptyList(),
    val nodes: List<NodeBackup> = emptyList(),
    val contacts: List<ContactBackup> = emptyList(),
    val infrastructure: List<ContactBackup> = emptyList(),
    val contactLinks: List<List<String>> = emptyList(),
) {
    companion object {
        /**
         * Written into every new backup, because the version field takes this value by default.
         */
        const val CURRENT_VERSION = 3
    }
}

/**
 * Holds separate Json configurations for writing and reading, so exported files are complete and
 * readable while import accepts looser input.
 */
object MeshBackupCodec {

    /**
     * encodeDefaults makes every field appear in the file even when it equals its default, so an
     * export records each value explicitly instead of relying on defaults at import time.
     */
    private val exportJson = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * ignoreUnknownKeys lets a file carrying keys MeshBackup does not declare still decode,
     * skipping those keys, and isLenient accepts loosely formatted JSON such as unquoted strings.
     */
    private val importJson = Json {
        ignoreUnknownKeys = true
        isLenient        = true
    }

    /**
     * Every list defaults to empty, so a caller can export only some categories, and a call with
     * no arguments yields a backup with five empty lists. Contacts, infrastructure entries and
     * contact links pass through as given, while networks and nodes are converted field by field.
     */
    fun encode(
        networks:       List<Network>        = emptyList(),
        nodes:          List<Node>           = emptyList(),
        contacts:       List<ContactBackup>  = emptyList(),
        infrastructure: List<ContactBackup>  = emptyList(),
        contactLinks:   List<List<String>>   = emptyList(),
    ): String = exportJson.encodeToString(
        MeshBackup.serializer(),
        MeshBackup(
            networks       = networks.map { it.toBackup() },
            nodes          = nodes.map { it.toBackup() },
            contacts       = contacts,
            infrastructure = infrastructure,
            contactLinks   = contactLinks,
        ),
    )

    /**
     * Malformed text or a value of the wrong type makes decodeFromString throw instead of
     * returning a partial backup, so callers must handle the failure.
     */
    fun decode(text: String): MeshBackup =
        importJson.decodeFromString(MeshBackup.serializer(), text)
}

// ── Conversion helpers ────────────────────────────────────────────────────────

private fun Network.toBackup() = NetworkBackup(
    id                     = id,
    protocol               = protocol,
    name                   = name,
    color                  = color,
    bandwidth              = bandwidth,
    spreadFactor           = spreadFactor,
    frequency              = frequency,
    frequencySlot          = frequencySlot,
    region                 = region,
    publicChannelName      = publicChannelName,
    publicChannelPskBase64 = publicChannelPsk?.let { Base64.encode(it) },
    publicChannelSlotIndex = publicChannelSlotIndex,
    createdAtMs            = createdAtMs,
    community              = community,
    keepSeparate           = keepSeparate,
    baud                   = baud,
)

/**
 * Reverses the private Network.toBackup by copying every field back and decoding the Base64 key,
 * which stays null when the backup had none. A malformed Base64 string makes Base64.decode throw,
 * failing the import.
 */
fun NetworkBackup.toNetwork() = Network(
    id                     = id,
    protocol               = protocol,
    name                   = name,
    color                  = color,
    bandwidth              = bandwidth,
    spreadFactor           = spreadFactor,
    frequency              = frequency,
    frequencySlot          = frequencySlot,
    region                 = region,
    publicChannelName      = publicChannelName,
    publicChannelPsk       = publicChannelPskBase64?.let { Base64.decode(it) },
    publicChannelSlotIndex = publicChannelSlotIndex,
    createdAtMs            = createdAtMs,
    community              = community,
    keepSeparate           = keepSeparate,
    baud                   = baud,
)

/**
 * Copies only the configuration fields of a Node, including the fixed position as E7 integers.
 * toNode reads back the same field list, so a field added here must also be added there to survive
 * a round trip.
 */
private fun Node.toBackup() = NodeBackup(
    id                    = id,
    protocol              = protocol,
    connectionType        = connectionType,
    displayName           = displayName,
    shortName             = shortName,
    longName              = longName,
    role                  = role,
    hexId                 = hexId,
    connectionParams      = connectionParams,
    slotIndex             = slotIndex,
    userExplicitlyDisconnected = userExplicitlyDisconnected,
    usePreset             = usePreset,
    modemPreset           = modemPreset,
    txEnabled             = txEnabled,
    txPower               = txPower,
    bandwidth             = bandwidth,
    spreadFactor          = spreadFactor,
    codingRate            = codingRate,
    frequencySlot         = frequencySlot,
    frequency             = frequency,
    networkId             = networkId,
    firmwareVersion       = firmwareVersion,
    radioTakeoverAcknowledged = radioTakeoverAcknowledged,
    phoneProvidesPosition = phoneProvidesPosition,
    fixedLatitudeE7       = fixedLatitudeE7,
    fixedLongitudeE7      = fixedLongitudeE7,
    fixedAltitudeMeters   = fixedAltitudeMeters,
)

// Runtime-only Node fields are left at their defaults.
fun NodeBackup.toNode() = Node(
    id                    = id,
    protocol              = protocol,
    connectionType        = connectionType,
    displayName           = displayName,
    shortName             = shortName,
    longName              = longName,
    role                  = role,
    hexId                 = hexId,
    connectionParams      = connectionParams,
    slotIndex             = slotIndex,
    userExplicitlyDisconnected = userExplicitlyDisconnected,
    usePreset             = usePreset,
    modemPreset           = modemPreset,
    txEnabled             = txEnabled,
    txPower               = txPower,
    bandwidth             = bandwidth,
    spreadFactor          = spreadFactor,
    codingRate            = codingRate,
    frequencySlot         = frequencySlot,
    frequency             = frequency,
    networkId             = networkId,
    firmwareVersion       = firmwareVersion,
    radioTakeoverAcknowledged = radioTakeoverAcknowledged,
    phoneProvidesPosition = phoneProvidesPosition,
    fixedLatitudeE7       = fixedLatitudeE7,
    fixedLongitudeE7      = fixedLongitudeE7,
    fixedAltitudeMeters   = fixedAltitudeMeters,
)
