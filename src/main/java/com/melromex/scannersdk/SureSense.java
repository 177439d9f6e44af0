/*
 * Decodes scan and configuration byte arrays for a scanner whose data identifiers are kept here as
 * UUID constants. setConfig must run first: it stores the device's seconds since reset and the
 * phone's clock at that moment, and timestampOfScan and ageOfScanInSeconds use those two fields to
 * turn a scan's device-relative time into Unix seconds. Microchip number and temperature are read
 * from fixed byte positions of a scan.
 */
package com.melromex.scannersdk;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class SureSense {

    public static final UUID SURESENSE_READ = UUID.fromString("1BC5D5A5-0200-F7AD-E411-25C7A02F9E0F");
    public static final UUID SURESENSE_BUFFERED_READ = UUID.fromString("1BC5D5A5-0200-9BA2-E411-25C7406D8A18");
    public static final UUID SURESENSE_CONTROL_BYTE =  UUID.fromString("1BC5D5A5-0200-31A6-E411-25C7C09D921E");
    public static final UUID SURESENSE_CONFIG = UUID.fromString("1BC5D5A5-0200-488F-E411-25C76091680A");
    public static final UUID SURESENSE_WAVES_PROFILE = UUID.fromString("1BC5D5A5-0200-30B7-E411-25C7E045A903");

    public static final int SURESENSE_VALIDATE_LINK = 0xfd;
    public static final int SURESENSE_DUMP_UNSYNCED = 0xfe;


    /**
     * Needs at least six bytes. The 48 bits split into a 10-bit part printed as is and a 38-bit
     * part zero-padded to 12 digits, so high 999 and low 123 give "999000000000123".
     */
    public String getMicrochipString(byte[] scanData){

        // Unpacks the first 48 bits (scanData[0] - scanData[5]):
        // 10 bits from byte 5 and the upper 2 bits of byte 4
        int countryIdHigh = (((scanData[5] & 0xff) << 2) | ((scanData[4] & 0xff) >> 6));

        // 38 bits from the lower 6 bits of byte 4 and bytes 3, 2, 1 and 0
        long countryIdLow = ((long)(scanData[4] & 63) << 32) | ((long)( scanData[3] & 0xff) << 24) |
        ((long)(scanData[2] &0xff) << 16) | ((long)(scanData[1] & 0xff) << 8) | (scanData[0] & 0xff);

        // A 38-bit value is at most 274877906943, which has 12 digits, so the low part never
        // outgrows its padded field.
        return String.format(Locale.ENGLISH, "%d%012d",
                 countryIdHigh,  countryIdLow);

    }

    /**
     * Byte 6 is read unsigned. 0 and 0xff give null; any other value maps linearly, so 100 gives
     * 11.2 + 23.3 = "34.5".
     */
    public String getTemperature(byte[] scanData){
        double degC;
        int temperature = scanData[6] &0xff;
        if ((temperature != 0) && (temperature < 0xff)){
            degC = ( 0.112  * temperature) + 23.3;
            return String.format(Locale.ENGLISH, "%.1f", degC);
        }
        return null;
    }

    // Reads a 31-bit little-endian value; bytes past the end of the data count as 0
    public static long uintFromScanData(byte[]scanData, int index) {
        // The copy pads with zeros past the end, but it throws if index is greater than the array
        // length.
        byte[] bytes = Arrays.copyOfRange(scanData, index, index + 4);
        // The top byte is masked to 7 bits so the result is never negative; bytes 01 00 00 80 give
        // 1.
        return ((long) (bytes[3] & 127)) << 24 | ((long) (bytes[2] & 255)) << 16 | ((long) (bytes[1] & 255)) << 8 | ((long) (bytes[0] & 255));
    }

    /**
     * Device seconds since reset from the last config; 0 until setConfig runs.
     */
    private long secondsSinceDeviceReset;
    /**
     * Phone clock in Unix seconds when the last config was read.
     */
    private long configReadTS;

    public long secondsSinceDeviceReset(byte[] scandata) {
        return uintFromScanData(scandata, 5);
    }

    public long timestampOfScan(byte[] scanData) {
        long scanTimeRaw = uintFromScanData(scanData, 7);
        // configReadTS minus secondsSinceDeviceReset is the reset moment, and adding the scan's
        // raw seconds dates the scan: config read at 1000 with the device at 200 puts reset at
        // 800, and raw 150 gives 950.
        return configReadTS - secondsSinceDeviceReset + scanTimeRaw;
    }

    public long ageOfScanInSeconds(byte[] scanData){
        long scanTimeRaw = uintFromScanData(scanData, 7);
        long now = System.currentTimeMillis() / 1000;
        // Same scan timestamp as timestampOfScan, then subtracted from the current clock.
        long scanTimestamp = configReadTS + scanTimeRaw - secondsSinceDeviceReset;
        return now - scanTimestamp;
    }

    public void setConfig(byte[] config){

        secondsSinceDeviceReset = secondsSinceDeviceReset(config);
        configReadTS = (System.currentTimeMillis()/1000);
        Log.i("ScannerSDK", String.format("Device Reset timestamp = %d", configReadTS - secondsSinceDeviceReset));
        // Config bytes 9 to 14; each is printed in hex with no padding, so 0x0A becomes "a" and
        // 0xAB becomes "ab".
        byte[] snBytes = Arrays.copyOfRange(config, 9, 15);
        serialNumber = String.format("%x%x%x%x%x%x",snBytes[0], snBytes[1], snBytes[2], snBytes[3], snBytes[4], snBytes[5]);

    }

    public String getSerialNumber(){return serialNumber;}

    /**
     * Stays null until setConfig runs.
     */
    private String serialNumber;

}
