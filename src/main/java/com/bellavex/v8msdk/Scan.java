/*
 * Holds the transponder read by one scan.
 */
package com.bellavex.v8msdk;

public class Scan {
    public Transponder xpdr;
}
