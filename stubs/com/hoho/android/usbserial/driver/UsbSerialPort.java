/*
 * Stand-in for usb-serial-for-android's UsbSerialPort, which no registry here serves. It keeps
 * only what chat.ramble.connection.serial.SerialTransport calls (open, setParameters, DTR/RTS,
 * write, close and the framing constants), plus read for SerialInputOutputManager.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {

    /** One stop bit. */
    int STOPBITS_1 = 1;

    /** No parity bit. */
    int PARITY_NONE = 0;

    /** Claims the port's interfaces on an opened device connection. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Releases the interfaces and closes the connection. */
    @Override
    void close() throws IOException;

    /** Reads into dest, waiting up to timeout ms (0 = forever). Returns the count, 0 on timeout. */
    int read(byte[] dest, int timeout) throws IOException;

    /** Writes all of src, giving up after timeout ms (0 = forever). */
    void write(byte[] src, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;
}
