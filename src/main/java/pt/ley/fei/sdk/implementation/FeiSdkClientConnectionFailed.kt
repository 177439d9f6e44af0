/*
 * Parameterless callback bound to one device that reports a failed socket connection for that
 * device to impl.
 */
package pt.ley.fei.sdk.implementation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

internal class FeiSdkClientConnectionFailed(
    private val impl: FeiSdkImpl,
    private val device: BluetoothDevice
): () -> Unit {

    @SuppressLint("MissingPermission")
    override fun invoke() {
        impl.onSocketConnectionFailed(device = device)
    }
}
