/*
 * Declares the callbacks a delegate implements to hear about device messages, changes to the
 * discovered, newly connected and paired device lists, and the Bluetooth enabled and scanning
 * states.
 */
package pt.ley.fei.sdk

import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice
import pt.ley.fei.sdk.model.FeiSdkDeviceMessage

interface DatamarsScanServiceDelegate {
    fun didReceivedMessage(message: FeiSdkDeviceMessage)

    fun discoveredDevicesListChanged(discoveredDevices: List<FeiSdkBluetoothDevice>)

    fun newDevicesConnections(newConnectedDevices: List<FeiSdkBluetoothDevice>)

    fun pairedDevicesListChanged(pairedDevices: List<FeiSdkBluetoothDevice>)

    fun isBlutoothEnabledStateChanged(isEnabled: Boolean)

    fun isScanningStateChanged(isScanning: Boolean)

}
