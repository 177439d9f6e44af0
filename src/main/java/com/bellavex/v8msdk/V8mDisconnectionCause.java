/*
 * Why an established reader link ended, passed to the disconnected callback.
 */
package com.bellavex.v8msdk;

public enum V8mDisconnectionCause {
    connectionInterrupted,
    communicationError,
    bluetoothStatusChanged
}
