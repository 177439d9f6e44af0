/*
 * Pairs a text message with the device model it belongs to.
 */
package pt.ley.fei.sdk.model

data class FeiSdkDeviceMessage(
    val device: FeiSdkBluetoothDevice,
    val message: String,
)
