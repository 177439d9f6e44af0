/*
 * Forwards the state of an SDK-backed HomeViewModel to a delegate and sends device commands
 * through the same SDK. During construction it installs the SDK, wraps it in the view model and
 * starts coroutines in lifecycleScope that collect each view-model stream and pass every emitted
 * value to the matching delegate callback. The public methods each launch a coroutine that reaches
 * the SDK via provideSdk and acts on a device address.
 */
package pt.ley.fei.sdk

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import java.io.IOException
import pt.ley.fei.sdk.model.DataMarsCommand
import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice

/**
 * The application and delegate are constructor parameters, not properties, so they are used only
 * inside init.
 */
class DatamarsScanService(application: Application, scanServiceDelegate: DatamarsScanServiceDelegate): AppCompatActivity() {

    private val viewModel: HomeViewModel

    init {
        val sdk = FeiSdk.install(application, true, true)
        viewModel = HomeViewModel(sdk)

        // Each stream gets its own coroutine because collect suspends while the flow is active, so
        // a second collect in the same launch would not start until the first flow completed.
        lifecycleScope.launch {
            viewModel.isBluetoothEnabled.collect { isEnabled ->
                scanServiceDelegate.isBlutoothEnabledStateChanged(isEnabled)
            }
        }

        lifecycleScope.launch {
            viewModel.isScanning.collect { isScanning ->
                scanServiceDelegate.isScanningStateChanged(isScanning)
            }
        }

        lifecycleScope.launch {
            viewModel.pairedDevices.collect { devices ->
                scanServiceDelegate.pairedDevicesListChanged(devices)
            }
        }

        lifecycleScope.launch {
            viewModel.getDiscoveredDevices().collect { devices ->
                scanServiceDelegate.discoveredDevicesListChanged(devices)
            }
        }

        lifecycleScope.launch {
            viewModel.connections.collect { connections ->
                scanServiceDelegate.newDevicesConnections(connections)
            }
        }

        lifecycleScope.launch {
            viewModel.getMessages().collect { message ->
                scanServiceDelegate.didReceivedMessage(message)
            }
        }
    }



    fun startScan() {
        lifecycleScope.launch {
            // Enabling and discovery run in order inside one coroutine, so discover starts only
            // after enableBluetooth returns or throws IOException.
            try {
                viewModel.provideSdk().enableBluetooth()
            } catch (e: IOException) {
                // Discovery is attempted even if enabling Bluetooth failed
            }
            viewModel.discover()
        }.start()
    }

    fun searchPairedDevices() {
        // Runs without a coroutine; any results are reported through the pairedDevices collector
        // started in init.
        viewModel.paired()
    }

     fun connectToTheDevice(device: FeiSdkBluetoothDevice) {
        lifecycleScope.launch {
            viewModel.provideSdk().connect(device.address)
        }.start()
    }

    fun disconnectTheDevice(device: FeiSdkBluetoothDevice) {
        lifecycleScope.launch {
            viewModel.provideSdk().disconnect(device.address)
        }.start()
    }

    fun disconnectAllCommand() {
        lifecycleScope.launch {
            viewModel.provideSdk().disconnectAll()
        }.start()
    }

    fun pairToTheDevice(device: FeiSdkBluetoothDevice) {
        lifecycleScope.launch {
            viewModel.provideSdk().pair(device.address)
        }.start()
    }

      /**
       * Only the device's address is passed, together with the DataMarsCommand.Scan command.
       */
      fun sendScanCommand(item: FeiSdkBluetoothDevice) {
        lifecycleScope.launch {
            viewModel.provideSdk().send(item.address, DataMarsCommand.Scan)
        }.start()
    }
}
