package pt.ley.fei.sdk.implementation

/**
 * Simple extension method for emitting [isDiscovering] event into observers
 */
internal suspend fun FeiSdkImpl.emitIsDiscovering(isDiscovering: Boolean) {
    // Callers must run in a coroutine, because emitting suspends.
    _isDiscovering.emit(isDiscovering)
}
