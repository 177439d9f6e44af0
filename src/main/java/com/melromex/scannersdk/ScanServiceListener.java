package com.melromex.scannersdk;

/**
 * Receives scans and connection changes from ScanService and BLEScanService.
 */
public interface ScanServiceListener {

    enum ConnectionStatus {
        CONNECTED,
        CONNECTING,
        TRYING_TO_CONNECT
    }

    void didReceiveScan(MicrochipScan scan);

    void notifyConnectFailure();

    void notifyDeviceDisconnected();

    void notifyDeviceNotFound();

    void updateStatus(ConnectionStatus status);
}
