/*
 * Stand-in for usb-serial-for-android's CdcAcmSerialDriver, which no registry here serves: a USB
 * CDC ACM serial port over Android's UsbDeviceConnection, with only what
 * chat.ramble.connection.serial.SerialTransport calls. It claims the communications interface
 * (class 0x02) and the data interface (class 0x0A), sets the line coding and control lines with
 * class requests, and moves bytes over the data interface's bulk endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A one-port CDC ACM driver for the prober stub. open claims the first communications interface
 * and the first data interface, then picks that data interface's bulk endpoints. read and write
 * move bytes over those endpoints, and control requests set the line coding and the DTR/RTS lines.
 * Unlike the library, getPorts always gives exactly one port, even on a composite device with
 * several ACM functions.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbDevice device;
    private final UsbSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new CdcAcmSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private boolean dtr;
        private boolean rts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                    controlInterface = intf;
                } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                    dataInterface = intf;
                }
            }
            // Single-interface devices carry the bulk endpoints on the only interface.
            if (dataInterface == null && device.getInterfaceCount() > 0) {
                dataInterface = device.getInterface(device.getInterfaceCount() - 1);
            }
            if (dataInterface == null) throw new IOException("No CDC data interface");
            if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
                throw new IOException("Could not claim the control interface");
            }
            if (!connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the data interface");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = dataInterface.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = ep;
                else writeEndpoint = ep;
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints on the data interface");
            }
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Already closed");
            connection = null;
            if (controlInterface != null) c.releaseInterface(controlInterface);
            if (dataInterface != null) c.releaseInterface(dataInterface);
            c.close();
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Port not open");
            int n = c.bulkTransfer(readEndpoint, dest, dest.length, timeout);
            // bulkTransfer gives -1 both on a timeout and on a dropped device.
            if (n < 0) {
                if (c != connection) throw new IOException("Port closed");
                return 0;
            }
            return n;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Port not open");
            int offset = 0;
            long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
            while (offset < src.length) {
                int left = timeout > 0 ? (int) (deadline - System.currentTimeMillis()) : 0;
                if (timeout > 0 && left <= 0) throw new IOException("Write timed out");
                int n = c.bulkTransfer(writeEndpoint, src, offset, src.length - offset, left);
                if (n <= 0) throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
                offset += n;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Line coding: 4-byte little-endian rate, stop bits (0 = 1 bit), parity, data bits.
            byte stop = (byte) (stopBits == STOPBITS_1 ? 0 : 2);
            // Any stop-bit value other than STOPBITS_1 is sent as 2 stop bits, and no argument is
            // range-checked. The library instead sends 1.5 stop bits with its own code and throws
            // IllegalArgumentException for an invalid rate or stop-bit value.
            byte[] coding = {
                (byte) (baudRate & 0xff),
                (byte) ((baudRate >> 8) & 0xff),
                (byte) ((baudRate >> 16) & 0xff),
                (byte) ((baudRate >> 24) & 0xff),
                stop,
                (byte) parity,
                (byte) dataBits,
            };
            control(SET_LINE_CODING, 0, coding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 0x1 : 0) | (rts ? 0x2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 0x1 : 0) | (rts ? 0x2 : 0), null);
        }

        private void control(int request, int value, byte[] data) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Port not open");
            int index = controlInterface != null ? controlInterface.getId() : 0;
            int len = data != null ? data.length : 0;
            int n = c.controlTransfer(USB_RT_ACM, request, value, index, data, len, CONTROL_TIMEOUT_MS);
            if (n < 0) throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
        }
    }
}
