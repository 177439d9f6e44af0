/*
 * Shows an alert dialog listing the bonded devices, then adds the devices that discovery finds
 * while the dialog is open. It reports either the picked device or a dismissal without a pick. The
 * devices list and the names adapter are kept in the same order, so the index of the clicked row
 * selects the matching device. show registers a receiver for found-device broadcasts and starts
 * discovery; dismissing the dialog unregisters the receiver. show must run before any add, because
 * add writes to the adapter that show creates.
 */
package com.bellavex.v8msdk;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the reader to connect to: the paired devices first, then the devices that
 * discovery finds while the dialog is open.
 */
public class DeviceListDialog {

    public interface OnDeviceSelected {
        void onDeviceSelected(BluetoothDevice device);
    }

    public interface OnDismissed {
        void onDismissed();
    }

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final String title;
    private final OnDeviceSelected onSelected;
    private final OnDismissed onDismissed;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> names;
    /**
     * Set on a click, so the dismissal that follows a pick does not also report onDismissed.
     */
    private boolean picked = false;

    public DeviceListDialog(Context context, BluetoothAdapter bluetoothAdapter, String title, OnDeviceSelected onSelected, OnDismissed onDismissed) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.title = title;
        this.onSelected = onSelected;
        this.onDismissed = onDismissed;
    }

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that carries no device extra is skipped.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) add(device);
        }
    };

    private void add(BluetoothDevice device) {
        // A device that is already listed is dropped. This covers discovery repeating a device and
        // a bonded device being found again, and it keeps the two lists aligned.
        if (devices.contains(device)) return;
        devices.add(device);
        // A device without a name is listed by its address.
        names.add(device.getName() != null ? device.getName() : device.getAddress());
    }

    public void show() {
        names = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            add(device);
        }
        context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        bluetoothAdapter.startDiscovery();
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(names, (dialog, which) -> {
                    picked = true;
                    onSelected.onDeviceSelected(devices.get(which));
                })
                .setOnDismissListener(dialog -> {
                    // Runs on every dismissal, whether or not a device was picked, matching the
                    // single registration made in show.
                    context.unregisterReceiver(discoveryReceiver);
                    if (!picked) onDismissed.onDismissed();
                })
                .show();
    }
}
