/*
 * Callback bound to one device and invoked with its connected BluetoothSocket; it hands socket and
 * device to impl.onSocketConnected, then logs the socket if isDebug is set.
 */
package pt.ley.fei.sdk.implementation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log

@SuppressLint("MissingPermission")
internal class FeiSdkClientConnected(
    private val impl: FeiSdkImpl,
    private val device: BluetoothDevice
) : (BluetoothSocket) -> Unit {

    override fun invoke(socket: BluetoothSocket) {
        impl.onSocketConnected(socket, device)
        if (impl.isDebug) Log.d("[FEI SDK]", "Device (${device.address}) connected to socket: $socket")
    }

}
