/*
 * Emits the devices of the given connected sockets as the new connections list.
 */
package pt.ley.fei.sdk.implementation

import pt.ley.fei.sdk.threading.FeiSdkConnectedSocket

internal suspend fun FeiSdkImpl.publishConnectedDevices(list: List<FeiSdkConnectedSocket>) {
    _connections.emit(list.map { it.device })
}
