/*
 * Defines the SDK's public entry point. The companion's install functions build the instance
 * through FeiSdkImpl. The returned object exposes device state as shared flows: connections,
 * paired and discovered devices, incoming messages, and the enabled and discovering states.
 * Actions such as scanning, pairing, connecting, disconnecting and sending are suspend functions
 * that pick a device by its address string. requestPermissions, registerBroadcastReceiver and
 * dispose take a Context and are not suspending.
 */
package pt.ley.fei.sdk

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context

import androidx.activity.result.ActivityResultLauncher

import java.util.UUID

import kotlinx.coroutines.flow.SharedFlow

import pt.ley.fei.sdk.implementation.FeiSdkImpl
import pt.ley.fei.sdk.model.DataMarsCommand
import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice
import pt.ley.fei.sdk.model.FeiSdkDeviceMessage
import pt.ley.fei.sdk.model.mapper.FeiSdkBluetoothDeviceMapper

interface FeiSdk {
    companion object {

        /**
         * Installs from an Application and leaves getting the Bluetooth adapter to FeiSdkImpl.
         * Each call builds a fresh FeiSdkBluetoothDeviceMapper, and the default UUID is passed on
         * unchanged.
         */
        fun install(
            application: Application,
            isRegisterBroadcastReceiver: Boolean = true,
            isDebug: Boolean = false,
            uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        ): FeiSdk {
            return FeiSdkImpl.install(
                application = application,
                isRegisterBroadcastReceiver = isRegisterBroadcastReceiver,
                isDebug = isDebug,
                uuid = uuid,
                mapper = FeiSdkBluetoothDeviceMapper()
            )
        }

        /**
         * Use this overload when the caller already holds a Context and a BluetoothAdapter. The
         * mapper is passed as the last positional argument after the named ones, so its position
         * must match FeiSdkImpl.install's parameter order.
         */
        fun install(
            context: Context,
            adapter: BluetoothAdapter,
            isRegisterBroadcastReceiver: Boolean = true,
            isDebug: Boolean = false,
            uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        ): FeiSdk {
            return FeiSdkImpl.install(
                context = context,
                adapter = adapter,
                isRegisterBroadcastReceiver = isRegisterBroadcastReceiver,
                isDebug = isDebug,
                uuid = uuid,
                FeiSdkBluetoothDeviceMapper()
            )
        }


    }

    val connections: SharedFlow<List<FeiSdkBluetoothDevice>>
    val pairedDevices: SharedFlow<List<FeiSdkBluetoothDevice>>

    val discoveredDevices: SharedFlow<List<FeiSdkBluetoothDevice>>
    val messageFromDevice: SharedFlow<FeiSdkDeviceMessage>

    val isEnabled: SharedFlow<Boolean>

    val isDiscovering: SharedFlow<Boolean>

    suspend fun startScan()

    suspend fun enableBluetooth()
    suspend fun disableBluetooth()

    suspend fun connect(address: String)

    suspend fun disconnect(address: String)

    suspend fun disconnectAll()

    suspend fun pair(address: String)
    suspend fun pairedDevices()

    suspend fun send(address: String, dataMarsCommand: DataMarsCommand)

    /**
     * onGranted defaults to an empty lambda, so a caller that only needs the launcher can leave it
     * out.
     */
    fun requestPermissions(
        context: Context,
        requestPermissionLauncher: ActivityResultLauncher<String>,
        onGranted: () -> Unit = {}

    )

    fun registerBroadcastReceiver(context: Context): Boolean

    fun dispose(context: Context): Boolean
}
