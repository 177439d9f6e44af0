package pt.ley.fei.sdk.implementation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@SuppressLint("MissingPermission")
internal suspend fun FeiSdkImpl.handleDeviceConnected(device: BluetoothDevice) {
    withContext(Dispatchers.IO) {
        // The copied list is emitted unchanged, so no socket is added here for the new device.
        val data = _deviceThreadConnection.value.toMutableList()

        // Re-publish the connection list only when no socket exists yet for this device address.
        if (!data.any { it.device.address == device.address }) {
            _deviceThreadConnection.emit(data)
        }

        if (isDebug) Log.d("[FEI SDK]", "Device connected: $device")
    }
}
