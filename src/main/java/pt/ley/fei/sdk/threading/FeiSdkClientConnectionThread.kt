package pt.ley.fei.sdk.threading

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.util.UUID
import kotlin.LazyThreadSafetyMode

/**
 * Opens an outgoing RFCOMM connection to one device on its own thread, reporting either the
 * connected socket or a failure through the callbacks.
 */
@SuppressLint("MissingPermission")
@Suppress("ANNOTATION_TARGET_MISMATCH")
class FeiSdkClientConnectionThread(
        private val adapter: BluetoothAdapter,
        private val device: BluetoothDevice,
        private val uuid: UUID,
        private val isCloseOnConnect: Boolean = false,
        private val connectionFailed: () -> Unit,
        private val socketConnection: (BluetoothSocket) -> Unit) : Thread() {
    /**
     * Created once, on first use, under a lock, so run() and cancel() share one socket.
     */
    private val mmSocket: BluetoothSocket? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        device.createRfcommSocketToServiceRecord(uuid)
    }

    companion object {
        const val TAG = "[FEI SDK/ClientConnectionThread]"
    }

    override fun run() {
        // Cancel any running discovery before connecting.
        if (adapter.isDiscovering) {
            // Discovery competes with connect() for the radio and slows it down.
            adapter.cancelDiscovery()
        }

        try {
            // Connect to the remote device through the socket. This call blocks until it
            // succeeds or throws an exception.
            mmSocket?.let {
                it.connect()

                // The connection attempt succeeded. Hand the socket to the caller.
                socketConnection.invoke(it)
                // The callback must be done with the socket before it returns, because it is
                // closed right after.
                if (isCloseOnConnect) {
                    it.close()
                }
            }
        } catch (e: Exception) {
            // Also reached when the success callback throws. The socket is then closed and the
            // failure callback still runs, also when the socket cannot be made or closed.
            try {
                mmSocket?.close()
            } catch (closeError: IOException) {
                Log.e(TAG, "Could not close the client socket", closeError)
            }
            Log.d(TAG, "Failed to connect: ${e.message}")
            connectionFailed.invoke()
        }
    }

    // Closes the client socket.
    fun cancel() {
        try {
            // Closing from another thread makes a blocked connect() throw, so run() ends through
            // its failure path.
            mmSocket?.close()
        } catch (e: IOException) {
            Log.e(TAG, "Could not close the client socket", e)
        }
    }
}
