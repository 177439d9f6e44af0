/*
 * Turns Android Bluetooth system broadcasts into calls on the shared FeiSdkImpl: bond changes, ACL
 * connects and disconnects, discovery start and finish, radio on and off, and found devices.
 * onReceive dispatches on the intent action, reads the device or state extra, and forwards it to
 * impl. Scan-mode changes and the transitional radio states are only logged, and only when
 * impl.isDebug is set. A missing device extra is logged instead of forwarded, so impl is never
 * handed a null device.
 */
package pt.ley.fei.sdk.implementation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Suppresses lint's missing-permission warning for Bluetooth calls such as device.address; the
 * permission must still be granted at runtime.
 */
@SuppressLint("MissingPermission")
internal class FeiSdkBroadcastReceiver(
    private val impl: FeiSdkImpl
): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent with no action returns at once; actions not listed below match no branch and
        // are silently ignored.
        when (intent.action ?: return) {

            // A bond change reaches impl twice: first as the mapped model through
            // onDevicePairStateChanged, then as the raw device through onDeviceConnected, the same
            // path an ACL connect takes.
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Defaults to BOND_NONE if the extra is missing; the value is never passed to
                // impl.
                val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                // Used only in the log line.
                val prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE)

                if (device != null) {
                    impl.onDevicePairStateChanged(
                        device = impl.mapper.toModel(device)
                    )
                    Log.e("[FEI SDK]", "Device with address ${device.address} bond changed from $prevBondState to $bondState")
                    impl.onDeviceConnected(device)
                } else {
                    Log.d("[FEI SDK]", "ACTION_ACL_CONNECTED error: Could not parse device data...")
                }

            }

            // Discovery start and finish set and clear one flag in impl, so the flag tracks the
            // adapter's discovery window.
            BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                impl.setIsDiscoveringState(isDiscovering = true)
                if (impl.isDebug) {
                    Log.d("[FEI SDK]", "ACTION_DISCOVERY_STARTED")
                }
            }

            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                impl.setIsDiscoveringState(isDiscovering = false)
                if (impl.isDebug) {
                    Log.d("[FEI SDK]", "ACTION_DISCOVERY_FINISHED")
                }
            }

            BluetoothAdapter.ACTION_SCAN_MODE_CHANGED -> {
                val scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE)
                val prevScanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE)

                // Only logs, so with isDebug off this branch has no effect; any other scan-mode
                // value matches no branch.
                when (scanMode) {
                    BluetoothAdapter.SCAN_MODE_NONE -> {
                        if (impl.isDebug) {
                            Log.d("[FEI SDK]", "Device is not scanning")
                        }
                    }
                    BluetoothAdapter.SCAN_MODE_CONNECTABLE -> {
                        if (impl.isDebug) {
                            Log.d("[FEI SDK]", "Device is CONNECTABLE")
                        }
                    }
                    BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE -> {
                        if (impl.isDebug) {
                            Log.d("[FEI SDK]", "Device is CONNECTABLE and DISCOVERABLE")
                        }
                    }
                }
            }

            // A low-level link coming up is forwarded as a connect; the matching disconnect below
            // goes to onDeviceDisconnected.
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                if (device != null) {
                    impl.onDeviceConnected(device)
                } else {
                    Log.d("[FEI SDK]", "ACTION_ACL_CONNECTED error: Could not parse device data...")
                }
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                if (device != null) {
                    impl.onDeviceDisconnected(device)
                } else {
                    Log.d("[FEI SDK]", "ACTION_ACL_DISCONNECTED error: Could not parse device data...")
                }
            }

            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra yields BluetoothAdapter.ERROR, which matches no branch and is
                // dropped; only the settled STATE_OFF and STATE_ON reach impl.
                when(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_OFF -> {
                        impl.onBluetoothRadioStateChanged(isEnabled = false)
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        if (impl.isDebug) {
                            Log.d("[FEI SDK]", "Bluetooth is turning off...")
                        }
                    }
                    BluetoothAdapter.STATE_ON -> {
                        impl.onBluetoothRadioStateChanged(isEnabled = true)
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> {
                        if (impl.isDebug) {
                            Log.d("[FEI SDK]", "Bluetooth is turning on...")
                        }
                    }
                }
            }

            BluetoothDevice.ACTION_FOUND -> {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                // Found devices are logged whether or not isDebug is set, then passed to impl's
                // discovery handler.
                if (device != null) {
                    Log.d("[FEI SDK]", "Found device $device")
                    impl.onDeviceDiscovered(device)
                } else {
                    Log.d("[FEI SDK]", "ACTION_FOUND error: Could not parse device data...")
                }

            }

        }
    }

}
