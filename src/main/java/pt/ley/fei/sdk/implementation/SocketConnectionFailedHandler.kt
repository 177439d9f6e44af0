/*
 * Reports a failed connection as an ordinary device message with a fixed retry notice, on the same
 * flow that carries real device messages.
 */
package pt.ley.fei.sdk.implementation

import android.bluetooth.BluetoothDevice

import pt.ley.fei.sdk.model.FeiSdkDeviceMessage

internal class SocketConnectionFailedHandler(private val impl: FeiSdkImpl, private val device: BluetoothDevice) {

    suspend fun execute() {
        impl._messageFromDevice.emit(
            FeiSdkDeviceMessage(
                device = impl.mapper.toModel(device),
                message = "Connection failed, please try again."
            )
        )
    }

}
