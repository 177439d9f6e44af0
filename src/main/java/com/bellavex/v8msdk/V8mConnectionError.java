/*
 * Reasons a connection attempt to the reader fails, passed to the connectionError callback.
 */
package com.bellavex.v8msdk;

public enum V8mConnectionError {
    connectionRefused,
    connectionTimeout,
    invalidContext,
    bluetoothServicesDiscoveryFailed,
    bluetoothServiceUnavailable,
    bluetoothCharacteristicUnavailable,
    badAnswer
}
