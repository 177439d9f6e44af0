/*
 * Closed set of text commands; each value ends with CR LF.
 */
package pt.ley.fei.sdk.model

sealed class DataMarsCommand(val value: String) {
    object Scan : DataMarsCommand(".r\r\n")
    object Help : DataMarsCommand(".?\r\n")
    object FirmwareVersion : DataMarsCommand("G.v\r\n")
}
