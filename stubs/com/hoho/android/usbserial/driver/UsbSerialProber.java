/*
 * Stand-in for usb-serial-for-android's UsbSerialProber, which no registry here serves. It keeps
 * only what chat.ramble.connection.serial.SerialTransport calls: the default prober and
 * findAllDrivers. Only CDC ACM is driven here, so the default prober knows the vendors whose
 * radio boards enumerate as CDC ACM (Raspberry Pi RP2040, Espressif native USB, Adafruit and
 * Seeed nRF52) and hands each attached device of those vendors a CdcAcmSerialDriver.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsbSerialProber {

    private static final Set<Integer> CDC_ACM_VENDORS =
        new HashSet<>(Arrays.asList(0x2e8a, 0x303a, 0x239a, 0x2886));

    private final Set<Integer> vendors;

    private UsbSerialProber(Set<Integer> vendors) {
        this.vendors = vendors;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(CDC_ACM_VENDORS);
    }

    /** A driver for each attached device this prober knows, in the manager's device order. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (vendors.contains(device.getVendorId())) {
                drivers.add(new CdcAcmSerialDriver(device));
            }
        }
        return drivers;
    }
}
