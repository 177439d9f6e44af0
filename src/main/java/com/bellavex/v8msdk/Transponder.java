package com.bellavex.v8msdk;

/**
 * A transponder read by the reader: its id as text and its type code.
 */
public class Transponder {

    /** The reader's transponder type codes, in code order: a type byte is its constant's ordinal. */
    public enum Types {
        UNKNOWN,
        FDXB
    }

    public String id;
    public byte type;

    /** Reads the hexadecimal type field of a text scan; text that is not hex is 0. */
    public static byte decode_type(String typeHex) {
        try {
            return (byte) Integer.parseInt(typeHex.trim(), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
