/*
 * Keeps two reader settings in the app's private shared preferences file: the address of the last
 * classic reader, read back with an empty default, and whether an LE scan succeeded. Each setter
 * uses apply, which updates the in-memory value at once and writes to disk in the background.
 */
package com.bellavex.v8msdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader settings kept between connections.
 */
public class AppPreferences {
    private static final String BT_PAIRED_DEVICE_MAC = "btPairedDeviceMac";
    private static final String BT_LE_SCAN_SUCCEEDED = "btLeScanSucceeded";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // Every instance opens the same named file, so a value written through one instance is
        // seen by the others.
        preferences = context.getSharedPreferences("v8msdk", Context.MODE_PRIVATE);
    }

    /** The address of the classic reader that last answered, or "" when none. */
    public String btPairedDeviceMac() {
        return preferences.getString(BT_PAIRED_DEVICE_MAC, "");
    }

    public void setBtPairedDeviceMac(String mac) {
        preferences.edit().putString(BT_PAIRED_DEVICE_MAC, mac).apply();
    }

    public void setBtLeScanSucceeded(boolean succeeded) {
        preferences.edit().putBoolean(BT_LE_SCAN_SUCCEEDED, succeeded).apply();
    }
}
