/*
 * Pairs a device with the messaging thread serving its connection.
 */
package pt.ley.fei.sdk.threading

import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice

data class FeiSdkConnectedSocket(
        val device: FeiSdkBluetoothDevice,
        val thread: FeiSdkMessagingThread
)
