/*
 * Applies a changed pairing state to two shared lists, matched by address: the paired list gets
 * the device inserted or replaced, and the discovered list is only updated in place.
 */
package pt.ley.fei.sdk.implementation

import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice

internal class DevicePairStateChangedHandler(
    private val impl: FeiSdkImpl,
    private val device: FeiSdkBluetoothDevice
) {

    suspend fun execute() {
        val pairedDevices = impl._pairedDevices.value.toMutableList()
        val pos = pairedDevices.indexOfFirst { it.address == device.address }
        if (pos == -1) {
            pairedDevices.add(device)
        } else {
            pairedDevices[pos] = device
        }
        impl._pairedDevices.emit(pairedDevices.toList())


        val discoveredDevices = impl._discoveredDevices.value.toMutableList()
        val discoveredPos = discoveredDevices.indexOfFirst { it.address == device.address }
        // A device missing from the discovered list is not added there, and that flow emits
        // nothing.
        if (discoveredPos > -1) {
            discoveredDevices[discoveredPos] = device
            impl._discoveredDevices.emit(discoveredDevices.toList())
        }
    }

}
