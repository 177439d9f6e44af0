/*
 * Drives one LE connection to a reader. A timed LE scan picks the first advertised device whose
 * name contains one of two fixed strings. The GATT callbacks then connect, discover services, read
 * a config characteristic and subscribe to a read characteristic, whose notifications become scan
 * text for ScanService. Connection progress goes to ScanService, while connect failures and a scan
 * that finds nothing go to the delegate. The linked flag separates the loss of a working link from
 * a failed attempt.
 */
package com.melromex.scannersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

/**
 * Finds a SureSense or Equitrace reader by an LE scan, reads its config and hands each reading to
 * ScanService, which parses it like a classic reading.
 */
public class BLEScanService implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = "ScannerSDK";
    /**
     * Milliseconds the LE scan runs before scanTimeout ends it, which is 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * The standard client characteristic configuration descriptor. Writing the enable value to it
     * turns on notifications at the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter bluetoothAdapter;
    private final ScanService scanService;
    /**
     * Main-looper handler that runs scanTimeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SureSense sureSense = new SureSense();
    private ScanServiceListener delegate;
    private BluetoothGatt bluetoothGatt;
    private boolean scanning = false;
    // Whether the current reader has been reported connected, so that losing it is a disconnection
    // rather than a connect failure.
    private boolean linked = false;

    // Ends a scan that found no reader within SCAN_PERIOD.
    private final Runnable scanTimeout = () -> {
        // A scan that was already stopped by a found device or by disconnect has cleared scanning,
        // so a late timeout reports nothing.
        if (scanning) {
            scanLeDevice(false);
            if (delegate != null) {
                delegate.notifyDeviceNotFound();
            }
        }
    };

    public BLEScanService(BluetoothAdapter bluetoothAdapter, ScanService scanService) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.scanService = scanService;
    }

    public void setDelegate(ScanServiceListener delegate) {
        this.delegate = delegate;
    }

    public void scanLeDevice(boolean enable) {
        // Any pending timeout is dropped first. Restarting a scan therefore gets a fresh 10-second
        // window, and stopping a scan cancels the timeout.
        handler.removeCallbacks(scanTimeout);
        if (enable) {
            scanning = true;
            handler.postDelayed(scanTimeout, SCAN_PERIOD);
            bluetoothAdapter.startLeScan(this);
        } else if (scanning) {
            scanning = false;
            bluetoothAdapter.stopLeScan(this);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        // Results that arrive after the scan has stopped are ignored, as are unnamed devices.
        // Because the scan is stopped before connecting, a second matching result cannot open a
        // second GATT connection.
        if (!scanning || name == null) return;
        // Names are lowercased with a fixed locale, so matching does not depend on the phone's
        // language, and a name in any letter case matches.
        String lowerName = name.toLowerCase(Locale.ENGLISH);
        if (lowerName.contains("suresense") || lowerName.contains("equitrace")) {
            Log.i(TAG, String.format("Found BLE reader %s %s", name, device.getAddress()));
            scanLeDevice(false);
            scanService.updateConnectionState(ScanService.STATE_CONNECTING);
            // linked is reset so that a failure before the config read counts as a connect
            // failure, not as a disconnection.
            linked = false;
            // autoConnect is false, so a direct connection attempt is made.
            bluetoothGatt = device.connectGatt(null, false, gattCallback);
        }
    }

    public void disconnect() {
        scanLeDevice(false);
        if (bluetoothGatt != null) {
            // disconnect followed by close releases the GATT client. Nulling the field makes a
            // second call do nothing.
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    private void connectFailure(BluetoothGatt gatt) {
        // This only disconnects: the GATT object stays open in bluetoothGatt until disconnect()
        // closes it.
        gatt.disconnect();
        if (delegate != null) {
            delegate.notifyConnectFailure();
        }
    }

    /**
     * Searches every discovered service and returns the first characteristic with that UUID, or
     * null when no service has it.
     */
    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) return characteristic;
        }
        return null;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The order of these checks matters. Once the link is established, any drop is a
            // disconnection whatever its status. Before that, a non-success status means a connect
            // failure.
            if (linked && newState == BluetoothProfile.STATE_DISCONNECTED) {
                linked = false;
                scanService.notifyClientDisconnected();
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                connectFailure(gatt);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts the setup chain, which continues in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Before the link is established, a disconnect with success status, such as the
                // one connectFailure requests, also reaches ScanService as a disconnection.
                scanService.notifyClientDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Both characteristics must exist and the config read must start, or the connection
            // fails. The result of the read arrives in onCharacteristicRead.
            BluetoothGattCharacteristic config = find(gatt, SureSense.SURESENSE_CONFIG);
            if (status != BluetoothGatt.GATT_SUCCESS || config == null || find(gatt, SureSense.SURESENSE_READ) == null
                    || !gatt.readCharacteristic(config)) {
                connectFailure(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads of other characteristics are ignored; only the config read moves setup on.
            if (!SureSense.SURESENSE_CONFIG.equals(characteristic.getUuid())) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectFailure(gatt);
                return;
            }
            // The config is stored before notifications are turned on, so every later reading is
            // decoded with it.
            sureSense.setConfig(characteristic.getValue());
            BluetoothGattCharacteristic read = find(gatt, SureSense.SURESENSE_READ);
            // Notifications are enabled locally and, when the descriptor exists, at the device as
            // well. The link is reported connected as soon as the descriptor write has been
            // issued.
            gatt.setCharacteristicNotification(read, true);
            BluetoothGattDescriptor descriptor = read.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // From this point on, losing the link counts as a disconnection.
            linked = true;
            scanService.updateConnectionState(ScanService.STATE_CONNECTED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (SureSense.SURESENSE_READ.equals(characteristic.getUuid())) {
                // The stored config turns the bytes of each notification into scan text, which
                // ScanService then parses.
                scanService.notifyClientOfScan(sureSense.getMicrochipString(characteristic.getValue()));
            }
        }
    };
}
