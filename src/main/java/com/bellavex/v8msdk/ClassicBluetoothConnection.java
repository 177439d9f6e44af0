/*
 * Runs an RFCOMM link to one device on a worker thread. The worker creates the socket for the
 * reader service UUID, connects, then reads in a loop and passes each non-empty chunk to the
 * callbacks until the stream ends or fails. Failures are reported by stage: socket creation,
 * connection, reading, or a write made from the caller's thread. The socket and the connected flag
 * are volatile because the worker sets them while callers of write, close and isConnected read
 * them. connect must run before write, because write uses the socket that the worker creates.
 */
package com.bellavex.v8msdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An RFCOMM link to a classic reader. It connects and reads on its own thread and reports through
 * ClassicBluetoothCallbacks.
 */
public class ClassicBluetoothConnection {

    public interface ClassicBluetoothCallbacks {
        void classicBtInitFailed(String s);
        void classicBtWriteError(String s);
        void classicBtConnectionFailed(String s);
        void classicBtConnected();
        void classicBtDisconnected(String s);
        void onClassicBtRead(byte[] data);
    }

    private final BluetoothDevice device;
    private final ClassicBluetoothCallbacks callbacks;
    private volatile BluetoothSocket socket;
    private volatile boolean connected = false;

    public ClassicBluetoothConnection(BluetoothDevice device, ClassicBluetoothCallbacks callbacks) {
        this.device = device;
        this.callbacks = callbacks;
    }

    public void connect() {
        // The blocking socket calls run on a new named thread, so connect returns at once. Each
        // call to connect starts another thread.
        new Thread(this::run, "V8M classic link").start();
    }

    private void run() {
        try {
            socket = device.createRfcommSocketToServiceRecord(ReaderInterface.BT_SERVICE_UUID);
        } catch (IOException | SecurityException e) {
            callbacks.classicBtInitFailed(e.getMessage());
            return;
        }
        try {
            socket.connect();
        } catch (IOException e) {
            // The socket is closed before the failure is reported, so the callback sees connected
            // false and the socket released.
            close();
            callbacks.classicBtConnectionFailed(e.getMessage());
            return;
        }
        connected = true;
        callbacks.classicBtConnected();
        String reason = "closed";
        try {
            InputStream input = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at the end of the stream, which ends the loop with the reason
            // "closed". A zero-length read is skipped.
            while ((count = input.read(buffer)) >= 0) {
                if (count > 0) {
                    // Only the filled part of the reused buffer is copied. For example, a 5-byte
                    // read yields a 5-byte array, which the next read cannot overwrite.
                    callbacks.onClassicBtRead(Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException e) {
            reason = e.getMessage();
        }
        // close runs before disconnected is reported, so isConnected is already false inside the
        // callback.
        close();
        callbacks.classicBtDisconnected(reason);
    }

    public void write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            callbacks.classicBtWriteError(e.getMessage());
        }
    }

    /**
     * The flag is cleared first, so isConnected turns false even when closing throws. Closing the
     * socket makes a read blocked on the worker thread fail, and the worker then reports the
     * disconnection.
     */
    public void close() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String getDeviceAddress() {
        return device.getAddress();
    }
}
