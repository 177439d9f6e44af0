/*
 * Defines a Throwable whose message names the address that could not be connected to.
 */
package pt.ley.fei.sdk.exception

class FailedToConnectException(address: String) : Throwable("Failed to establish connection with $address")
