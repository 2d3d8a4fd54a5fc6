/*
 * Holds the multi-node GATT UUIDs and decodes the manufacturer advertisement bytes into a
 * MultiNodeAdvert, returning null for anything short or from another company ID.
 */
package chat.ramble.connection.ble

/**
 * Multi-node radio BLE service.
 */
object MultiNodeBle {
    const val COMPANY_ID = 0xFFFF

    const val SERVICE_UUID = "52ad0001-7ee7-4658-8565-5bf98418bf9d"
    const val RX_UUID = "52ad0002-7ee7-4658-8565-5bf98418bf9d"
    const val TX_UUID = "52ad0003-7ee7-4658-8565-5bf98418bf9d"

    val PROFILE = BleGattProfile(
        service = SERVICE_UUID,
        write = RX_UUID,
        notify = TX_UUID,
    )

    fun parseAdvert(data: ByteArray?): MultiNodeAdvert? {
        if (data == null || data.size < 8) return null
        // The company ID is little-endian: bytes FF FF give 0xFF or 0xFF00 = 0xFFFF.
        val company = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)
        if (company != COMPANY_ID) return null
        // Bit 0 of byte 7 is sessionHeld and bit 1 is usbPower, so 0x03 sets both; bytes past
        // index 7 are ignored.
        val flags = data[7].toInt() and 0xFF
        return MultiNodeAdvert(
            apiMajor = data[2].toInt() and 0xFF,
            deviceIdLow =
                (data[3].toInt() and 0xFF) or
                    ((data[4].toInt() and 0xFF) shl 8),
            slotsMax = data[5].toInt() and 0xFF,
            slotsUsed = data[6].toInt() and 0xFF,
            sessionHeld = flags and 0x01 != 0,
            usbPower = flags and 0x02 != 0,
        )
    }
}
