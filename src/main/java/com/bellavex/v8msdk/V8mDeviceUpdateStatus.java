/*
 * Outcome of a micro app update, passed with its success flag.
 */
package com.bellavex.v8msdk;

public enum V8mDeviceUpdateStatus {
    success,
    refused,
    initializationError
}
