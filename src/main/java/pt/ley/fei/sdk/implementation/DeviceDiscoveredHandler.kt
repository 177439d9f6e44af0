/*
 * Adds a newly found Bluetooth device to the discovered-devices flow by copying the current list,
 * mapping the device to the SDK model, and emitting a fresh read-only list.
 */
package pt.ley.fei.sdk.implementation

import android.bluetooth.BluetoothDevice

import kotlinx.coroutines.flow.first

import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice

internal class DeviceDiscoveredHandler(private val impl: FeiSdkImpl, private val device: BluetoothDevice) {

    suspend fun execute() {
        val discoveredDevices: MutableList<FeiSdkBluetoothDevice> = mutableListOf()
        discoveredDevices.addAll(impl._discoveredDevices.first())
        // A device discovered twice is listed once, matched by address.
        val discovered = impl.mapper.toModel(device)
        if (discoveredDevices.none { it.address == discovered.address }) discoveredDevices.add(discovered)
        // The list is emitted even when nothing was added.
        impl._discoveredDevices.emit(discoveredDevices.toList())
    }

}
