package com.bellavex.v8msdk;

/**
 * A scan, and the contact stored with its transponder when the reader sent one.
 */
public class ScanResult {
    public Scan scan;
    public Contact contact;
}
