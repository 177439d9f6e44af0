/*
 * Listens for one incoming RFCOMM connection on a service record named by the given address and
 * hands the accepted socket to a callback. The listener is created lazily on first access and
 * shared by run() and cancel(). Closing it from cancel() makes a blocked accept() fail, which ends
 * run().
 */
package pt.ley.fei.sdk.threading

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.util.UUID
import kotlin.LazyThreadSafetyMode

@SuppressLint("MissingPermission")
@Suppress("ANNOTATION_TARGET_MISMATCH")
class FeiSdkServerConnectionThread(
        private val adapter: BluetoothAdapter,
        private val address: String,
        private val uuid: UUID,
        private val isCloseOnConnect: Boolean = true,
        private val onConnected: (BluetoothSocket) -> Unit) : Thread() {
    private val mmServerSocket: BluetoothServerSocket? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The address is used as the service record name. With Bluetooth off there is no listener.
        try {
            adapter.listenUsingRfcommWithServiceRecord(address, uuid)
        } catch (e: IOException) {
            Log.e(TAG, "Socket's listen() method failed", e)
            null
        }
    }

    companion object {
        const val TAG = "[FEI SDK/ServerConnectionThread]"
    }

    override fun run() {
        // Keep listening until exception occurs or a socket is returned.
        Log.e(TAG, "Start accepting connections $mmServerSocket")
        // The log line above has already read the lazy property and created the listener, so null
        // here means listening failed.
        var shouldLoop = mmServerSocket != null
        // Ends after the first accepted socket or the first accept() failure, and at once without
        // a listener.
        while (shouldLoop) {
            val socket: BluetoothSocket? = try {
                Log.e(TAG, "mmServerSocket accepting...")
                // Blocks until a client connects.
                mmServerSocket?.accept()
            } catch (e: IOException) {
                Log.e(TAG, "Socket's accept() method failed", e)
                shouldLoop = false
                null
            }
            // The callback runs on this thread before the listener is closed. With
            // isCloseOnConnect false the listener stays open, but no further accepts are made.
            socket?.also {
                onConnected.invoke(it)
                if (isCloseOnConnect) {
                    mmServerSocket?.close()
                }
                Log.e(TAG, "Socket's has been closed")
                shouldLoop = false
            }
        }
    }

    /**
     * Reading mmServerSocket here creates the listener if run() has not yet done so, and then
     * closes it at once.
     */
    fun cancel() {
        try {
            mmServerSocket?.close()
            Log.e(TAG, "Canceling socket $mmServerSocket")
        } catch (e: IOException) {
            Log.e(TAG, "Could not close the connect socket", e)
        }
    }
}
