/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver, which no registry here serves. It keeps
 * only what chat.ramble.connection.serial.SerialTransport calls: the USB device a driver was made
 * for and the driver's serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    /** The USB device this driver talks to. */
    UsbDevice getDevice();

    /** The serial ports of the device, first one first. */
    List<UsbSerialPort> getPorts();
}
