/*
 * Publishes the Bluetooth radio on/off flag to the _isEnabled flow.
 */
package pt.ley.fei.sdk.implementation

internal suspend fun FeiSdkImpl.emitRadioState(isEnabled: Boolean) {
    _isEnabled.emit(isEnabled)
}
