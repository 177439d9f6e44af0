/*
 * Closes and removes a disconnected device's connection: it finds the pool entry by address,
 * closes that entry's messaging thread, and emits a new list without it.
 */
package pt.ley.fei.sdk.implementation

import android.bluetooth.BluetoothDevice
import android.util.Log

internal class DeviceDisconnectedHandler(private val impl: FeiSdkImpl, private val device: BluetoothDevice) {

    suspend fun execute() {
        val connected = impl._deviceThreadConnection.value.toMutableList()
        val pos = connected.indexOfFirst { it.device.address == device.address }
        // An unknown address leaves the pool untouched and emits nothing.
        if (pos > -1) {
            connected[pos].thread.close()
            connected.removeAt(pos)
            impl._deviceThreadConnection.emit(connected.toList())
        }

        if (impl.isDebug)
            Log.d("[FEI SDK]", "Device disconnected: $device")
    }

}
