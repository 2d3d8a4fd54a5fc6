/*
 * Writes radio overrides back through the protocol. When radioDirty is set, it rebuilds config
 * section 5 with the coding rate and TX power. When roleChanges is set, it rebuilds section 0 with
 * the role. Section 5 is applied first.
 */
package chat.ramble.connection

import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.protocol.meshtastic.MeshtasticProtocol

@Suppress("LongParameterList")
internal suspend fun applyRadioOverridesBlock(
    radioDirty: Boolean,
    raw: DeviceConfigSerializer.RawDeviceConfig,
    codingRate: Int,
    txPower: Int,
    proto: MeshtasticProtocol,
    roleChanges: Boolean,
    currentDevice: ByteArray,
    role: Int?,
) {
    if (radioDirty) {
        // A missing section 5 becomes an empty array, so the overrides are built from nothing.
        val currentLora = raw.configs[5] ?: ByteArray(0)
        val updated = DeviceConfigSerializer.buildLoRaRadioOverrides(currentLora, codingRate, txPower)
        proto.applyConfigSection(5, updated)
    }
    if (roleChanges) {
        // The role must be non-null whenever roleChanges is true.
        val updated = DeviceConfigSerializer.buildDeviceRoleOverride(currentDevice, role!!)
        proto.applyConfigSection(0, updated)
    }
}
