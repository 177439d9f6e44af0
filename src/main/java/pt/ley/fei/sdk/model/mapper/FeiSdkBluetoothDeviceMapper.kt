/*
 * Converts Android BluetoothDevice objects into the device model, singly or a whole set into a
 * list, filling missing names with placeholder text.
 */
package pt.ley.fei.sdk.model.mapper

import android.bluetooth.BluetoothDevice
import android.os.Build
import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice

class FeiSdkBluetoothDeviceMapper {
    fun toModel(from: Set<BluetoothDevice>): List<FeiSdkBluetoothDevice> {
        return from.map { toModel(it) }
    }

    fun toModel(from: BluetoothDevice): FeiSdkBluetoothDevice {
        // A null UUID array becomes an empty list, and the bond state goes through toPairState.
        return FeiSdkBluetoothDevice(
            address = from.address,
            name = from.name ?: "No name detected",
            alias =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Alias exists only from API 30 (R); older versions get a fixed explanatory
                    // string.
                    from.alias ?: "No Alias detected"
                } else {
                    "Device version does not support alias"
                },
            pairState = FeiSdkBluetoothDevice.toPairState(from.bondState),
            uuid = from.uuids?.map { it.uuid } ?: emptyList(),
            bluetoothClass = from.bluetoothClass,
        )
    }
}
