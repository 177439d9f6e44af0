package com.bellavex.v8msdk;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The contact record a reader keeps with a transponder: 24 bytes, the cardholder in the first 12
 * and the contact in the last 12, ASCII padded with spaces.
 */
public class Contact {
    static final int FIELD_LENGTH = 12;

    public String cardholder;
    public String contact;

    public static Contact decode(byte[] record) {
        Contact result = new Contact();
        result.cardholder = field(record, 0);
        result.contact = field(record, FIELD_LENGTH);
        return result;
    }

    private static String field(byte[] record, int start) {
        return new String(Arrays.copyOfRange(record, start, start + FIELD_LENGTH), StandardCharsets.US_ASCII).trim();
    }

    /** The record for these texts, or null when one is longer than 12 characters or not ASCII. */
    public static byte[] encode(String contact, String cardholder) {
        if (!fits(contact) || !fits(cardholder)) {
            return null;
        }
        byte[] record = new byte[2 * FIELD_LENGTH];
        Arrays.fill(record, (byte) ' ');
        byte[] cardholderBytes = cardholder.getBytes(StandardCharsets.US_ASCII);
        byte[] contactBytes = contact.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(cardholderBytes, 0, record, 0, cardholderBytes.length);
        System.arraycopy(contactBytes, 0, record, FIELD_LENGTH, contactBytes.length);
        return record;
    }

    private static boolean fits(String text) {
        return text.length() <= FIELD_LENGTH && StandardCharsets.US_ASCII.newEncoder().canEncode(text);
    }
}
