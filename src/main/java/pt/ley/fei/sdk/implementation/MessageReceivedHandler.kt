/*
 * Pairs text received from a device with the device's mapped SDK model and emits it on the shared
 * message flow.
 */
package pt.ley.fei.sdk.implementation

import android.bluetooth.BluetoothDevice

import pt.ley.fei.sdk.model.FeiSdkDeviceMessage

internal class MessageReceivedHandler(
    private val impl: FeiSdkImpl,
    private val device: BluetoothDevice,
    private val message: String
) {

    suspend fun execute() {
        impl._messageFromDevice.emit(
            FeiSdkDeviceMessage(
                device = impl.mapper.toModel(device),
                message = message
            )
        )
    }

}
