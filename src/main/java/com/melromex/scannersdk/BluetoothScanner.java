/*
 * Describes one scanner the app can connect to. It is built either from a classic device, taking
 * its name from that device, or from a name alone for an LE reader that has no device yet. The
 * constructor used fixes the scanner type, and for an LE scanner the name also serves as the type.
 */
package com.melromex.scannersdk;

import android.bluetooth.BluetoothDevice;

/**
 * A scanner the app can connect to: a paired classic reader, or a BLE reader found by name when
 * ScanService connects to it.
 */
public class BluetoothScanner {

    public enum ScannerType {
        BLUETOOTH,
        BLE
    }

    private final String name;
    private final String type;
    private final BluetoothDevice device;
    private final ScannerType scannerType;

    public BluetoothScanner(BluetoothDevice device, String type) {
        this.device = device;
        this.type = type;
        // getName can return null for an unnamed device, which leaves name null.
        this.name = device.getName();
        this.scannerType = ScannerType.BLUETOOTH;
    }

    public BluetoothScanner(String name) {
        this.device = null;
        this.type = name;
        this.name = name;
        this.scannerType = ScannerType.BLE;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScannerType getScannerType() {
        return scannerType;
    }

    @Override
    public String toString() {
        // A classic scanner shows its address and an LE scanner shows its name, so an LE scanner
        // named R prints "R [BLE R]".
        return String.format("%s [%s %s]", name, scannerType, device != null ? device.getAddress() : type);
    }
}
