/*
 * Tears down the SDK on the IO dispatcher: unregisters the receiver from the context, closes every
 * socket thread, then publishes an empty connection list.
 */
package pt.ley.fei.sdk.implementation

import android.annotation.SuppressLint
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@SuppressLint("MissingPermission")
internal suspend fun FeiSdkImpl.dispose(context: Context) {
    withContext(Dispatchers.IO) {
        context.unregisterReceiver(broadcastReceiver)
        _deviceThreadConnection.value.forEach { socket ->
            socket.thread.close()
        }
        _deviceThreadConnection.emit(emptyList())
    }

}
