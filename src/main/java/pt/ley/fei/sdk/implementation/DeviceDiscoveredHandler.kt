package pt.ley.fei.sdk.implementation

import android.bluetooth.BluetoothDevice

import kotlinx.coroutines.flow.first

import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice

internal class DeviceDiscoveredHandler(private val impl: FeiSdkImpl, private val device: BluetoothDevice) {

    suspend fun execute() {
        val discoveredDevices: MutableList<FeiSdkBluetoothDevice> = mutableListOf()
        discoveredDevices.addAll(impl._discoveredDevices.first())
        // Appends without an address check, so a device discovered twice appears twice in the
        // list.
        discoveredDevices.add(impl.mapper.toModel(device))
        impl._discoveredDevices.emit(discoveredDevices.toList())
    }

}
