/*
 * Starts messaging on a newly connected socket: on the IO dispatcher a messaging thread is
 * created, started, registered in the connection pool under the device, and then sends a greeting.
 */
package pt.ley.fei.sdk.implementation

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pt.ley.fei.sdk.threading.FeiSdkMessagingThread

internal class SocketConnectedHandler(
    private val socket: BluetoothSocket,
    private val impl: FeiSdkImpl,
    private val device: BluetoothDevice
) {

    suspend fun execute() {
        withContext(Dispatchers.IO) {
            // Each incoming message is logged and passed with its device to the SDK's message
            // handling.
            val thread = FeiSdkMessagingThread(socket, messageReceived = { message ->
                Log.d("[FEI SDK]", "Device sent message: $message")
                impl.onMessageReceived(device, message)
            })
            thread.start()
            impl.addConnectionToPool(device, thread)
            thread.write("Hello world")
        }
    }

}
