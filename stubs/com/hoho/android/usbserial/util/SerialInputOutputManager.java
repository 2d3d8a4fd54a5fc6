/*
 * Stand-in for usb-serial-for-android's SerialInputOutputManager, which no registry here serves.
 * It keeps only what chat.ramble.connection.serial.SerialTransport calls: a reader thread started
 * by start() that hands every chunk read from the port to Listener.onNewData, reports a read
 * failure once through Listener.onRunError and ends, and stops when stop() is called.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

public class SerialInputOutputManager implements Runnable {

    private static final int READ_TIMEOUT_MS = 200;
    private static final int BUFFER_SIZE = 4096;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) throw new IllegalStateException("already started");
        running = true;
        thread = new Thread(this, "SerialInputOutputManager");
        thread.start();
    }

    public synchronized void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (running) {
                int n = port.read(buffer, READ_TIMEOUT_MS);
                if (n > 0 && running) {
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    listener.onNewData(data);
                }
            }
        } catch (Exception e) {
            // A read failure after stop() is the port closing under the reader, not an error.
            if (running) {
                running = false;
                listener.onRunError(e);
            }
        }
    }
}
