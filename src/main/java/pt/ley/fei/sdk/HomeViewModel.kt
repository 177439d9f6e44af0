/*
 * Bridges a FeiSdk into UI code. It re-exposes the SDK's flows for observation and turns UI
 * actions into suspend SDK calls launched in viewModelScope, so those calls are cancelled when the
 * ViewModel is cleared. Each action returns at once, without waiting for its SDK call to finish.
 */
package pt.ley.fei.sdk

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

import pt.ley.fei.sdk.model.DataMarsCommand
import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice
import pt.ley.fei.sdk.model.FeiSdkDeviceMessage

internal class HomeViewModel(private val sdk: FeiSdk) : ViewModel() {

    /**
     * This flow is read once, when the ViewModel is built, whereas isScanning and
     * isBluetoothEnabled below read the SDK property again on each access.
     */
    val connections: Flow<List<FeiSdkBluetoothDevice>> = sdk.connections

    val pairedDevices: Flow<List<FeiSdkBluetoothDevice>> = sdk.pairedDevices

    val isScanning: Flow<Boolean>
        get() = sdk.isDiscovering
    val isBluetoothEnabled: Flow<Boolean>
        get() = sdk.isEnabled

    fun getDiscoveredDevices(): Flow<List<FeiSdkBluetoothDevice>> = sdk.discoveredDevices

    fun getMessages(): Flow<FeiSdkDeviceMessage> = sdk.messageFromDevice

    fun setBluetoothState(isEnable: Boolean) {
        viewModelScope.launch {
            if (isEnable) {
                sdk.enableBluetooth()
            } else {
                sdk.disableBluetooth()
            }
        }
    }

    /**
     * A PAIRED device gets connected; any other pair state starts pairing instead, so the same
     * item action covers both steps.
     */
    fun onItemCta(device: FeiSdkBluetoothDevice) {
        viewModelScope.launch {
            when (device.pairState) {
                FeiSdkBluetoothDevice.PairState.PAIRED -> {
                    sdk.connect(device.address)
                }
                else -> {
                    sdk.pair(device.address)
                }
            }
        }
    }

    fun discover() {
        viewModelScope.launch {
            sdk.startScan()
        }
    }

    fun paired() {
        viewModelScope.launch {
            sdk.pairedDevices()
        }
    }

    /**
     * Only the item's address is used to pick the target device; the rest of the item is ignored.
     */
    private fun sendScanCommand(item: FeiSdkBluetoothDevice) {
        viewModelScope.launch {
            sdk.send(
                address = item.address,
                dataMarsCommand = DataMarsCommand.Scan
            )
        }
    }

    private fun sendDisconnectCommand(item: FeiSdkBluetoothDevice) {
        viewModelScope.launch {
           sdk.disconnect(address = item.address)
        }
    }

    fun provideSdk(): FeiSdk {
        return this.sdk
    }
}
