/*
 * Outcome of a contact write: written, refused, or text that cannot be encoded.
 */
package com.bellavex.v8msdk;

public enum V8mContactStatus {
    success,
    refused,
    badData
}
