/*
 * Bluetooth error passed to the reader callbacks; the test expects unavailable when Bluetooth is
 * unsupported.
 */
package com.bellavex.v8msdk;

public enum V8mBluetoothError {
    unavailable
}
