/*
 * Builds the byte payloads for MeshCore companion-radio commands and hands them to a Transport.
 * Each builder allocates a fresh array, puts its command byte first, then fills fields at fixed
 * offsets. Multi-byte integers go through the file-level writeUInt32Le helper. Fixed-width key,
 * path and name fields are zero-filled wherever the input is shorter. Builders keep no state and
 * never transmit; callers pass their result to send. Some builders reject bad input with
 * IllegalArgumentException before any bytes exist, so nothing partial is produced.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.protocol.Transport
import chat.ramble.util.NodeNameLimits
import kotlinx.coroutines.flow.Flow
import kotlin.math.min

/**
 * Framing for the MeshCore Companion Radio Protocol.
 *
 * Each builder returns a command payload that starts with a single command byte.
 * [send] writes the payload as is when the transport delimits frames itself,
 * otherwise it prefixes the payload with a 2-byte big-endian size.
 */
class MeshCoreFramer(private val transport: Transport) {

    /**
     * Passed through from the transport unchanged; this class does no parsing or length handling
     * on incoming data.
     */
    val incomingPackets: Flow<ByteArray> = transport.incomingBytes

    // ---- Outgoing command builders (return payload, not wrapped) ----

    fun buildDeviceQuery(appTargetVersion: Byte = APP_TARGET_VERSION): ByteArray =
        byteArrayOf(CMD_DEVICE_QUERY, appTargetVersion)

    /**
     * Output is always 8 bytes plus the UTF-8 name length, so a 5-byte name gives 13 bytes and an
     * empty name gives 8. Bytes 1..7 stay zero from array initialisation.
     */
    fun buildAppStart(appName: String): ByteArray {
        // [CMD][7B reserved 0][app_name UTF-8]
        val nameBytes = appName.encodeToByteArray()
        val out = ByteArray(8 + nameBytes.size)
        out[0] = CMD_APP_START
        // bytes 1..7 reserved — leave 0
        nameBytes.copyInto(out, 8)
        return out
    }

    fun buildGetDeviceTime(): ByteArray = byteArrayOf(CMD_GET_DEVICE_TIME)

    /**
     * Always 5 bytes. The Int's bits are written as they are, so a negative value goes out as its
     * two's-complement pattern.
     */
    fun buildSetDeviceTime(unixSeconds: Int): ByteArray {
        val out = ByteArray(5)
        out[0] = CMD_SET_DEVICE_TIME
        writeUInt32Le(out, 1, unixSeconds)
        return out
    }

    /**
     * Two formats:
     *
     * - `[4]` — plain call, requests all contacts.
     * - `[4][since:u32 LE]` — `CMD_GET_CONTACTS` with a since cursor.
     *
     * Passing 0 always sends the plain call and so requests every contact.
     */
    fun buildGetContacts(sinceUnixSeconds: Int = 0): ByteArray {
        // Only exactly 0 takes the 1-byte form; any other value, including a negative one,
        // produces the 5-byte form with the cursor at offset 1.
        if (sinceUnixSeconds == 0) return byteArrayOf(CMD_GET_CONTACTS)
        val out = ByteArray(5)
        out[0] = CMD_GET_CONTACTS
        writeUInt32Le(out, 1, sinceUnixSeconds)
        return out
    }

    /** `[31][channel_idx:u8]` — request a channel's settings. */
    fun buildGetChannel(channelIndex: Int): ByteArray =
        byteArrayOf(CMD_GET_CHANNEL, channelIndex.toByte())

    /**
     * `[32][channel_idx:u8][name (32 bytes, null-padded)][secret (16 bytes)]` — 50 bytes.
     * Name must fit in 31 UTF-8 bytes; secret must be exactly 16.
     */
    fun buildSetChannel(channelIndex: Int, name: String, secret: ByteArray): ByteArray {
        // The secret is checked before the name is encoded, so a bad secret throws even when the
        // name is also too long.
        if (secret.size != 16) throw IllegalArgumentException("channel secret must be 16 bytes")
        val nameBytes = name.encodeToByteArray()
        // Capping at 31 rather than 32 guarantees at least one zero byte ends the 32-byte name
        // field.
        if (nameBytes.size > 31) throw IllegalArgumentException("channel name must be ≤ 31 UTF-8 bytes")
        val out = ByteArray(2 + 32 + 16)
        out[0] = CMD_SET_CHANNEL
        out[1] = channelIndex.toByte()
        nameBytes.copyInto(out, 2)  // remaining name bytes already zero-padded by ByteArray init
        secret.copyInto(out, 2 + 32)
        return out
    }

    /**
     * `CMD_SET_RADIO_PARAMS [11][freq_khz:u32 LE][bw_hz:u32 LE][sf:u8][cr:u8]`
     * Total 11 bytes.
     */
    fun buildSetRadioParams(freqHz: Long, bwHz: Int, sf: Int, cr: Int): ByteArray {
        val out = ByteArray(11)
        out[0] = CMD_SET_RADIO_PARAMS
        // Wire format is kHz. Round-half-up.
        val freqKhz = ((freqHz + 500) / 1000).toInt()
        writeUInt32Le(out, 1, freqKhz)
        // Bandwidth is written in the units given, with no conversion, unlike frequency.
        writeUInt32Le(out, 5, bwHz)
        // Only the low 8 bits of sf and cr are kept by toByte.
        out[9] = sf.toByte()
        out[10] = cr.toByte()
        return out
    }

    /** `[12][i8 dBm]` — tx power in dBm. */
    fun buildSetRadioTxPower(dBm: Int): ByteArray =
        byteArrayOf(CMD_SET_RADIO_TX_POWER, dBm.toByte())

    fun buildSyncNextMessage(): ByteArray = byteArrayOf(CMD_SYNC_NEXT_MESSAGE)

    /** `[20]` — request battery and storage info. */
    fun buildGetBattAndStorage(): ByteArray = byteArrayOf(CMD_GET_BATT_AND_STORAGE)

    /** `[56][0x01]` — request stats with type=radio. */
    fun buildGetRadioStats(): ByteArray = byteArrayOf(CMD_GET_STATS, STATS_TYPE_RADIO)

    /** `[7][flood:0|1]`. */
    fun buildSendSelfAdvert(flood: Boolean): ByteArray =
        byteArrayOf(CMD_SEND_SELF_ADVERT, if (flood) 1 else 0)

    /** `[8][name (UTF-8)]` — set the device's advertised name. */
    fun buildSetAdvertName(name: String): ByteArray {
        // The blank check runs on the raw input before clamping, so whitespace-only names throw
        // instead of being sent. Length limits come from NodeNameLimits.clampMeshCoreName.
        if (name.isBlank()) throw IllegalArgumentException("MeshCore node name must not be blank")
        val clamped = NodeNameLimits.clampMeshCoreName(name)
        val nameBytes = clamped.encodeToByteArray()
        val out = ByteArray(1 + nameBytes.size)
        out[0] = CMD_SET_ADVERT_NAME
        nameBytes.copyInto(out, 1)
        return out
    }

    /** `[23]` — ask the device to export its private key. */
    fun buildExportPrivateKey(): ByteArray = byteArrayOf(CMD_EXPORT_PRIVATE_KEY)

    /**
     * `[24][key:64]` — replace the device's full 64-byte private
     * key with [privateKey].
     */
    fun buildImportPrivateKey(privateKey: ByteArray): ByteArray {
        // Any other length throws IllegalArgumentException via require; the output is always 65
        // bytes.
        require(privateKey.size == 64) { "MeshCore private key must be 64 bytes, got ${privateKey.size}" }
        val out = ByteArray(1 + privateKey.size)
        out[0] = CMD_IMPORT_PRIVATE_KEY
        privateKey.copyInto(out, 1)
        return out
    }

    /**
     * `[54][0][key:16]` — set the 16-byte flood-scope transport key.
     * Pass null to send `[54][0]` without a key.
     */
    fun buildSetFloodScopeKey(key: ByteArray?): ByteArray {
        // A null key gives the 2-byte form; the second byte 0 selects the keyed variant, while
        // buildSetFloodScopeUnscoped sends 1 there.
        if (key == null) return byteArrayOf(CMD_SET_FLOOD_SCOPE_KEY, 0)
        // A non-null key of any length other than 16 throws before the array is built.
        require(key.size == TRANSPORT_KEY_SIZE) { "TransportKey must be $TRANSPORT_KEY_SIZE bytes" }
        val out = ByteArray(2 + key.size)
        out[0] = CMD_SET_FLOOD_SCOPE_KEY
        out[1] = 0
        key.copyInto(out, 2)
        return out
    }

    /** `[54][1]` — enable "unscoped" flood mode. */
    fun buildSetFloodScopeUnscoped(): ByteArray =
        byteArrayOf(CMD_SET_FLOOD_SCOPE_KEY, 1)

    /** `[61][0][mode:u8]` — set the path-hash mode; `mode` must be 0..2. */
    fun buildSetPathHashMode(mode: Int): ByteArray {
        // For example, a mode of 3 or -1 fails require with IllegalArgumentException.
        require(mode in 0..2) { "path hash mode must be 0..2" }
        return byteArrayOf(CMD_SET_PATH_HASH_MODE, 0, mode.toByte())
    }

    /** `[64]` — ask the firmware for its stored default flood-scope key. */
    fun buildGetDefaultFloodScope(): ByteArray =
        byteArrayOf(CMD_GET_DEFAULT_FLOOD_SCOPE)

    /**
     * `[65][priority:u8][packet…]` — send a custom-encoded on-radio
     * packet. The caller supplies the fully encoded packet.
     */
    fun buildSendRawPacket(packet: ByteArray, priority: Int = 1): ByteArray {
        val header = byteArrayOf(CMD_SEND_RAW_PACKET, priority.toByte())
        // The plus operator copies both arrays into a new one of 2 + packet.size bytes. The packet
        // is not inspected, and priority keeps only its low 8 bits.
        return header + packet
    }

    /**
     * `[3][txt_type:0][channel_idx][timestamp:u32 LE][text UTF-8 no NUL]`.
     *
     * Per `CMD_SEND_CHANNEL_TXT_MSG`. No attempt byte on the channel path.
     */
    fun buildSendChannelTextMessage(channelIndex: Int, text: String, unixSeconds: Int): ByteArray {
        val textBytes = text.encodeToByteArray()
        // Seven header bytes plus the text with no terminator. For example, "hello" gives 12
        // bytes, and an empty string gives 7.
        val out = ByteArray(1 + 1 + 1 + 4 + textBytes.size)
        var i = 0
        out[i++] = CMD_SEND_CHANNEL_TXT_MSG
        out[i++] = TXT_TYPE_PLAIN
        out[i++] = channelIndex.toByte()
        // The timestamp fills offsets 3..6; the text starts at offset 7.
        writeUInt32Le(out, i, unixSeconds); i += 4
        textBytes.copyInto(out, i)
        return out
    }

    /**
     * `CMD_SEND_TXT_MSG`:
     * `[2][txt_type][attempt][timestamp u32 LE][pubkey[0..6] (6 bytes)][text bytes…]`
     *
     * - [txtType]: [TXT_TYPE_PLAIN] (default), [TXT_TYPE_CLI_DATA] for admin
     *   CLI commands, or [TXT_TYPE_SIGNED_PLAIN] for signed plain text.
     * - [attempt]: sent as a single byte.
     * - pubkey prefix is **6** bytes for `CMD_SEND_TXT_MSG`.
     */
    fun buildSendContactTextMessage(
        toPubkey: ByteArray,
        text: String,
        unixSeconds: Int,
        attempt: Int = 0,
        txtType: Byte = TXT_TYPE_PLAIN,
    ): ByteArray {
        // At least six bytes are needed because exactly six are copied below; a shorter key throws
        // instead of failing inside copyInto.
        require(toPubkey.size >= 6) {
            "pubkey must be at least 6 bytes, got ${toPubkey.size}"
        }
        val textBytes = text.encodeToByteArray()
        // Header is 13 bytes, so "hi" produces a 15-byte payload.
        val out = ByteArray(1 + 1 + 1 + 4 + 6 + textBytes.size)
        var i = 0
        out[i++] = CMD_SEND_TXT_MSG
        out[i++] = txtType
        out[i++] = attempt.toByte()
        writeUInt32Le(out, i, unixSeconds); i += 4
        // Only bytes 0..5 are taken, so a full 32-byte key works unchanged and its remaining bytes
        // are ignored.
        toPubkey.copyInto(out, i, startIndex = 0, endIndex = 6); i += 6
        textBytes.copyInto(out, i)
        return out
    }

    /**
     * Pushes a single contact to the device's contact table.
     *
     * `[9][pub_key:32][adv_type:u8][flags:u8][out_path_len:u8][out_path:64]`
     * `[adv_name:32][last_advert:u32 LE][lat_e6:u32 LE][lon_e6:u32 LE]` followed
     * by 3 zero bytes — 147 bytes total.
     *
     * Latitude and longitude are encoded as signed i32 in microdegrees; the
     * builder accepts them already scaled.
     */
    fun buildUpdateContact(
        pubKey: ByteArray,
        advType: Int,
        flags: Int,
        outPathLenByte: Int,
        outPath: ByteArray,
        advertisedName: String,
        lastAdvertUnixSeconds: Int,
        latitudeMicroDeg: Int,
        longitudeMicroDeg: Int,
    ): ByteArray {
        // 1 cmd + 32 pub + 1 type + 1 flags + 1 path_len + 64 path + 32 name + 4 ts + 4 lat + 4 lon + 3 zero = 147
        val out = ByteArray(1 + 32 + 1 + 1 + 1 + 64 + 32 + 4 + 4 + 4 + 3)
        // i advances by each field's full width even when less data is copied, keeping every later
        // field at its fixed wire offset.
        var i = 0
        out[i++] = CMD_UPDATE_CONTACT
        // A key shorter than 32 bytes leaves trailing zeros; a longer one is cut at 32.
        pubKey.copyInto(out, i, 0, min(pubKey.size, 32)); i += 32
        out[i++] = (advType and 0xFF).toByte()
        out[i++] = (flags and 0xFF).toByte()
        // Masking with 0xFF keeps each of these three values to one byte.
        out[i++] = (outPathLenByte and 0xFF).toByte()
        // outPath is fixed 64 bytes in the wire format; copy what we have and
        // leave the rest as 0x00.
        outPath.copyInto(out, i, 0, min(outPath.size, 64)); i += 64
        // adv_name is a 32-byte NUL-padded string.
        val nameBytes = advertisedName.encodeToByteArray()
        // Names longer than 32 UTF-8 bytes are cut at 32; shorter ones leave zero padding.
        nameBytes.copyInto(out, i, 0, minOf(nameBytes.size, 32)); i += 32
        writeUInt32Le(out, i, lastAdvertUnixSeconds); i += 4
        // Signed values keep their bit pattern; -1 becomes FF FF FF FF, which reads back as -1
        // when decoded as a signed little-endian i32.
        writeUInt32Le(out, i, latitudeMicroDeg); i += 4
        // After this step i is 144, so bytes 144..146 stay zero from array initialisation.
        writeUInt32Le(out, i, longitudeMicroDeg); i += 4
        return out
    }

    /** `[59]` — ask the device for its auto-add configuration. */
    fun buildGetAutoAddConfig(): ByteArray = byteArrayOf(CMD_GET_AUTO_ADD_CONFIG)

    /**
     * `[58][bitmask:u8][max_hops:u8]` — set the device's auto-add config.
     * `max_hops` is clamped to 0..64.
     */
    fun buildSetAutoAddConfig(config: MeshCoreAutoAdd): ByteArray =
        byteArrayOf(
            CMD_SET_AUTO_ADD_CONFIG,
            (config.bitmask and 0xFF).toByte(),
            config.maxHops.coerceIn(0, 64).toByte(),
        )

    /** `[13][pub_key:32]` — clear a contact's outbound path. */
    fun buildResetPath(pubKey: ByteArray): ByteArray {
        val out = ByteArray(1 + 32)
        out[0] = CMD_RESET_PATH
        // Same copy rule as buildUpdateContact: short keys are zero-padded, and anything past 32
        // bytes is dropped.
        pubKey.copyInto(out, 1, 0, min(pubKey.size, 32))
        return out
    }

    /** `[15][pub_key:32]` — remove a contact from the device's contact table. */
    fun buildRemoveContact(pubKey: ByteArray): ByteArray {
        val out = ByteArray(1 + 32)
        out[0] = CMD_REMOVE_CONTACT
        // Output is always 33 bytes whatever the input key length.
        pubKey.copyInto(out, 1, 0, min(pubKey.size, 32))
        return out
    }

    /**
     * `[36][tag:u32 LE][auth_code:u32 LE][flags:u8][path_hashes…]`.
     * [path] is optional.
     */
    fun buildSendTrace(tag: Int, authCode: Int, flags: Int, path: ByteArray? = null): ByteArray {
        // With a null or empty path the payload is 10 bytes: command, tag, auth code, flags.
        val pathLen = path?.size ?: 0
        val out = ByteArray(1 + 4 + 4 + 1 + pathLen)
        var i = 0
        out[i++] = CMD_SEND_TRACE
        writeUInt32Le(out, i, tag); i += 4
        writeUInt32Le(out, i, authCode); i += 4
        out[i++] = (flags and 0xFF).toByte()
        // The path is copied whole, so the payload grows by its full length.
        if (path != null && pathLen > 0) path.copyInto(out, i)
        return out
    }

    /**
     * `[55][request_type][type_filter:u8][tag:u32 LE][since:u32 LE]` (11 bytes).
     * Sends a node-discovery control-data request.
     */
    fun buildDiscoverReq(tag: Int, typeFilter: Int): ByteArray {
        val out = ByteArray(1 + 1 + 1 + 4 + 4)
        out[0] = CMD_SEND_CONTROL_DATA
        // Request type 0x80 is fixed here, as the inline comment names it, not taken as a
        // parameter.
        out[1] = 0x80.toByte() // discover_req
        out[2] = (typeFilter and 0xFF).toByte()
        writeUInt32Le(out, 3, tag)
        // since is always written as 0, so this builder has no way to send another cursor.
        writeUInt32Le(out, 7, 0) // since
        return out
    }

    /**
     * `[57][target_pubkey:32][reqtype][path_len]` (anonymous request). We use
     * `ANON_REQ_TYPE_REGIONS` with `path_len` byte 0.
     */
    fun buildRegionsReq(pubKey: ByteArray): ByteArray {
        // cmd + 32-byte pubkey + reqtype byte + path_len byte (0)
        val out = ByteArray(1 + PUB_KEY_SIZE + 2)
        out[0] = CMD_SEND_ANON_REQ
        pubKey.copyInto(out, 1, 0, min(pubKey.size, PUB_KEY_SIZE))
        // The request type lands at offset 33, and offset 34 holds the zero path_len, giving 35
        // bytes.
        out[1 + PUB_KEY_SIZE] = ANON_REQ_TYPE_REGIONS
        out[1 + PUB_KEY_SIZE + 1] = 0x00
        return out
    }

    /**
     * `[52][0][pub_key:32]` — request path discovery to a known contact.
     * The second byte is reserved and sent as 0.
     */
    fun buildPathDiscoveryReq(pubKey: ByteArray): ByteArray {
        val out = ByteArray(1 + 1 + PUB_KEY_SIZE)  // cmd + reserved + pubkey
        out[0] = CMD_SEND_PATH_DISCOVERY_REQ
        out[1] = 0  // reserved
        // The key starts at offset 2, after the reserved byte; short keys leave zeros and longer
        // ones are cut at 32.
        pubKey.copyInto(out, 2, 0, min(pubKey.size, PUB_KEY_SIZE))
        return out
    }

    suspend fun send(bytes: ByteArray) {
        // Self-delimiting transports get the payload untouched; every other transport gets a
        // length prefix added.
        if (transport.framesAreSelfDelimited) {
            transport.send(bytes)
            return
        }
        // 2-byte big-endian size prefix
        val prefix = ByteArray(2 + bytes.size)
        // Example: a 300-byte payload gets the prefix 0x01, 0x2C. Only the low 16 bits of the size
        // are written.
        prefix[0] = (bytes.size shr 8).toByte()
        prefix[1] = bytes.size.toByte()
        bytes.copyInto(prefix, 2)
        transport.send(prefix)
    }

    /**
     * Constants shared by the builders and available to callers; command bytes are the first byte
     * of every payload.
     */
    companion object {
        const val MAX_FRAME_SIZE = 176

        /**
         * Default second byte of buildDeviceQuery when no version is passed.
         */
        const val APP_TARGET_VERSION: Byte = 3

        // command bytes
        const val CMD_APP_START: Byte = 1
        const val CMD_SEND_TXT_MSG: Byte = 2
        const val CMD_SEND_CHANNEL_TXT_MSG: Byte = 3
        const val CMD_GET_CONTACTS: Byte = 4
        const val CMD_SEND_SELF_ADVERT: Byte = 7
        const val CMD_SET_ADVERT_NAME: Byte = 8
        const val CMD_UPDATE_CONTACT: Byte = 9
        const val CMD_SYNC_NEXT_MESSAGE: Byte = 10
        const val CMD_SET_RADIO_PARAMS: Byte = 11
        const val CMD_SET_RADIO_TX_POWER: Byte = 12
        const val CMD_RESET_PATH: Byte = 13
        const val CMD_REMOVE_CONTACT: Byte = 15
        const val CMD_GET_BATT_AND_STORAGE: Byte = 20
        const val CMD_DEVICE_QUERY: Byte = 22
        const val CMD_EXPORT_PRIVATE_KEY: Byte = 23
        const val CMD_IMPORT_PRIVATE_KEY: Byte = 24
        const val CMD_GET_AUTO_ADD_CONFIG: Byte = 59
        const val CMD_SET_AUTO_ADD_CONFIG: Byte = 58
        const val CMD_SEND_RAW_PACKET: Byte = 65
        const val CMD_GET_DEFAULT_FLOOD_SCOPE: Byte = 64
        const val CMD_GET_CHANNEL: Byte = 31
        const val CMD_SET_CHANNEL: Byte = 32
        const val CMD_GET_DEVICE_TIME: Byte = 5
        const val CMD_SET_DEVICE_TIME: Byte = 6
        const val CMD_GET_STATS: Byte = 56
        const val CMD_SEND_TRACE: Byte = 36
        const val CMD_SEND_CONTROL_DATA: Byte = 55
        const val CMD_SEND_ANON_REQ: Byte = 57
        const val CMD_SEND_PATH_DISCOVERY_REQ: Byte = 52
        const val CMD_SET_FLOOD_SCOPE_KEY: Byte = 54
        const val CMD_SET_PATH_HASH_MODE: Byte = 61

        // txt_type sub-types for CMD_SEND_TXT_MSG.
        /** Plain text message — what we send by default via CMD_SEND_TXT_MSG. */
        const val TXT_TYPE_PLAIN: Byte = 0

        /** Admin CLI command. */
        const val TXT_TYPE_CLI_DATA: Byte = 1

        /** Signed-plain text message. */
        const val TXT_TYPE_SIGNED_PLAIN: Byte = 2
        const val STATS_TYPE_RADIO: Byte = 0x01

        /** request_type for `CMD_SEND_ANON_REQ` subtype. */
        const val ANON_REQ_TYPE_REGIONS: Byte = 0x01

        /** Number of bytes in a MeshCore public key. */
        const val PUB_KEY_SIZE: Int = 32

        /** First firmware version for the flood-scope key command (`CMD_SET_FLOOD_SCOPE_KEY`, 54). */
        const val FW_VER_FLOOD_SCOPE_KEY: Int = 8

        /** Firmware version for the raw-on-radio command ([CMD_SEND_RAW_PACKET]). */
        const val FW_VER_RAW_PACKET: Int = 13

        /**
         * Firmware versions for region-scope extensions.
         * `FW_VER_FLOOD_UNSCOPED` — CMD_SET_FLOOD_SCOPE_KEY "set unscoped mode" variant.
         * `FW_VER_RADIO_STATS` — CMD_GET_STATS.
         * `FW_VER_PATH_HASH_MODE` — `CMD_SET_PATH_HASH_MODE`.
         */
        const val FW_VER_FLOOD_UNSCOPED: Int = 12
        const val FW_VER_RADIO_STATS: Int = 8
        const val FW_VER_PATH_HASH_MODE: Int = 10

        /** Flood-scope transport key length. */
        const val TRANSPORT_KEY_SIZE: Int = 16
    }
}

/**
 * Writes the Int least-significant byte first: 0x12345678 becomes 78 56 34 12. ushr with masking
 * copies the bits of negative values unchanged. No bounds check is made, so offset + 3 must lie
 * inside target or array access throws.
 */
private fun writeUInt32Le(target: ByteArray, offset: Int, value: Int) {
    target[offset] = (value and 0xFF).toByte()
    target[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    target[offset + 2] = ((value ushr 16) and 0xFF).toByte()
    target[offset + 3] = ((value ushr 24) and 0xFF).toByte()
}
