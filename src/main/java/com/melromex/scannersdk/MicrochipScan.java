/*
 * Holds one microchip reading, stored trimmed of surrounding whitespace, together with the
 * timestamp the caller supplies; neither value changes after construction.
 */
package com.melromex.scannersdk;

/**
 *
 * Class representing a scan
 */
public class MicrochipScan{

    private String microchip;
    private long timestamp;

    public MicrochipScan(String microchip, String alternateMicrochip, long timestamp) {
        this.microchip = microchip.trim();
        this.timestamp=timestamp;
    }

    public String getMicrochip() {
        return microchip;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
