/*
 * Holds one protocol identifier constant and a one-element list containing that same identifier.
 */
package pt.ley.fei.sdk.config

object DataMarsConfig {

    const val PROTOCOL_DATAMARS = "com.datamars.icli"

    val PROTOCOLS = listOf(PROTOCOL_DATAMARS)
}
