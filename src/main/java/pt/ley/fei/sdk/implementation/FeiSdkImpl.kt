/*
 * Wraps an Android BluetoothAdapter and exposes adapter state, paired, discovered and connected
 * devices, and incoming device messages as flows. Public suspend methods start discovery, bonding,
 * connections and command writes. Broadcast and connection-thread callbacks come back through the
 * internal on… methods, and each launches a GlobalScope coroutine that updates the matching flow.
 * The shared state is the pool of messaging threads in _deviceThreadConnection: every change this
 * class makes to it holds poolLock, and a collector started in init mirrors it into connections.
 * Instances come from install, which can register the receiver; dispose unregisters it, closes all
 * connections and then stops the mirror.
 */
package pt.ley.fei.sdk.implementation

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.ley.fei.sdk.FeiSdk
import pt.ley.fei.sdk.model.DataMarsCommand
import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice
import pt.ley.fei.sdk.model.FeiSdkDeviceMessage
import pt.ley.fei.sdk.model.mapper.FeiSdkBluetoothDeviceMapper
import pt.ley.fei.sdk.threading.FeiSdkClientConnectionThread
import pt.ley.fei.sdk.threading.FeiSdkConnectedSocket
import pt.ley.fei.sdk.threading.FeiSdkMessagingThread

/**
 * **FeiSdkImpl** is an implementation of the [FeiSdk].
 *
 * All exposed methods and fields are documented on the [FeiSdk] class.
 *
 * @property adapter the application [BluetoothAdapter]
 * @property isDebug when is set to true will enable console logs
 * @property uuid the network identifier to communicate with the MARS
 */
class FeiSdkImpl private constructor(
    private val adapter: BluetoothAdapter,
    val isDebug: Boolean = false,
    private val uuid: UUID,
    val mapper: FeiSdkBluetoothDeviceMapper
) : FeiSdk {

    // Is enabled
    val _isEnabled = MutableStateFlow(adapter.isEnabled)
    /**
     * Starts from the adapter's state at construction time. After that it changes only through
     * onBluetoothRadioStateChanged, and as a StateFlow it drops repeated equal values.
     */
    override val isEnabled: SharedFlow<Boolean> = _isEnabled

    // Is discovering
    val _isDiscovering = MutableStateFlow(false)
    /**
     * Written by setIsDiscoveringState, not by startScan, so it follows reported discovery start
     * and finish rather than requests.
     */
    override val isDiscovering: SharedFlow<Boolean> = _isDiscovering

    /**
     * Holds the device of each pool entry in pool order. The collector in init rewrites it
     * whenever _deviceThreadConnection changes.
     */
    val _connections = MutableStateFlow(listOf<FeiSdkBluetoothDevice>())
    override val connections: SharedFlow<List<FeiSdkBluetoothDevice>> = _connections

    // Paired devices
    val _pairedDevices = MutableStateFlow(listOf<FeiSdkBluetoothDevice>())
    /**
     * Refreshed by pairedDevices() and onDevicePairStateChanged, and both replace it with a full
     * read of adapter.bondedDevices.
     */
    override val pairedDevices: SharedFlow<List<FeiSdkBluetoothDevice>> = _pairedDevices

    // Discovered devices
    val _discoveredDevices = MutableStateFlow(listOf<FeiSdkBluetoothDevice>())
    /**
     * Cleared by each startScan and grown one unique address at a time by onDeviceDiscovered.
     */
    override val discoveredDevices: SharedFlow<List<FeiSdkBluetoothDevice>> = _discoveredDevices

    // Message from device
    val _messageFromDevice = MutableSharedFlow<FeiSdkDeviceMessage>(1)
    /**
     * The backing flow has a replay of 1, so a new collector first receives the most recent
     * message, even one emitted before it subscribed.
     */
    override val messageFromDevice: SharedFlow<FeiSdkDeviceMessage> = _messageFromDevice

    // Thread connections
    val _deviceThreadConnection = MutableStateFlow(listOf<FeiSdkConnectedSocket>())
    // Each change to the pool holds this lock, so concurrent connects and disconnects lose none.
    private val poolLock = Mutex()
    /**
     * Job of the mirroring collector started in init; dispose cancels it only after the pool has
     * been emptied.
     */
    private val connectionsSync: Job

    /**
     * Lazy, so registerBroadcastReceiver and dispose's unregister both refer to the same instance.
     */
    internal val broadcastReceiver: BroadcastReceiver by lazy { FeiSdkBroadcastReceiver(this) }

    private val inlineBroadcastReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND ->
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?.let { onDeviceDiscovered(it) }
                    BluetoothDevice.ACTION_ACL_CONNECTED ->
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?.let { onDeviceConnected(it) }
                    BluetoothDevice.ACTION_ACL_DISCONNECTED ->
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?.let { onDeviceDisconnected(it) }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED ->
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?.let { onDevicePairStateChanged(mapper.toModel(it)) }
                    BluetoothAdapter.ACTION_STATE_CHANGED ->
                        onBluetoothRadioStateChanged(
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) ==
                                BluetoothAdapter.STATE_ON
                        )
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> setIsDiscoveringState(true)
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> setIsDiscoveringState(false)
                }
            }
        }
    }

    init {
        // Keeps the list of connected devices in sync with the pool of socket connections, until
        // dispose()
        connectionsSync = GlobalScope.launch {
            // The collector receives the pool as a StateFlow value, so it sees the latest list
            // rather than every intermediate one; collectLatest cancels a mirror step still
            // running when a newer pool arrives.
            _deviceThreadConnection.collectLatest { sockets ->
                _connections.emit(sockets.map { it.device })
            }
        }
    }

    /**
     * see [FeiSdk.startScan]
     */
    override suspend fun startScan() {
        withContext(Dispatchers.IO) {
            // The list is cleared even when setDiscoveringState then declines to start because
            // Bluetooth is off or discovery is already running. Devices from an earlier scan never
            // carry over.
            _discoveredDevices.emit(listOf())
            setDiscoveringState(true)
        }
    }

    /**
     * see [FeiSdk.pair]
     */
    override suspend fun pair(address: String) {
        // getRemoteDevice needs only the address. The bond outcome is not awaited here, and the
        // paired list changes later through onDevicePairStateChanged or pairedDevices().
        adapter.getRemoteDevice(address).createBond()
        if (isDebug) Log.d(TAG, "Attempting pairing process with $address")
    }

    /**
     * see [FeiSdk.connect]
     */
    override suspend fun connect(address: String) {
        withContext(Dispatchers.IO) {
            if (isDebug) Log.d(TAG, "Connecting to $address")
            val device = adapter.getRemoteDevice(address)
            // The thread reports back through two callbacks: failure goes to
            // onSocketConnectionFailed, and a connected socket goes to onSocketConnected, which
            // adds it to the pool. connect returns right after start(), before either callback
            // runs.
            val clientConnectionThread =
                FeiSdkClientConnectionThread(
                    adapter, device, uuid, false,
                    { onSocketConnectionFailed(device) },
                    { socket -> onSocketConnected(socket, device) }
                )
            clientConnectionThread.start()
        }
    }

    /**
     * see [FeiSdk.disconnect]
     */
    override suspend fun disconnect(address: String) {
        withContext(Dispatchers.IO) {
            val device = adapter.getRemoteDevice(address)
            // onDeviceDisconnected launches its own coroutine, so this returns before the matching
            // pool entries are closed and removed.
            onDeviceDisconnected(device)
        }
    }

    /**
     * see [FeiSdk.send]
     */
    override suspend fun send(address: String, command: DataMarsCommand) {
        // Looks up the current pool snapshot by address string. Without a match the command is
        // dropped, and it is logged only in debug mode.
        val thread = _deviceThreadConnection.value.find { it.device.address == address }
        if (thread != null) thread.thread.write(command.value)
        else if (isDebug) Log.e(TAG, "Tried to send command $command to $address but connection was not found")
    }

    /**
     * see [FeiSdk.pairedDevices]
     */
    override suspend fun pairedDevices() {
        withContext(Dispatchers.IO) {
            // Replaces the list rather than merging into it, so a device that is no longer bonded
            // drops out.
            _pairedDevices.emit(mapper.toModel(adapter.bondedDevices))
        }
    }

    /**
     * see [FeiSdk.enableBluetooth]
     */
    override suspend fun enableBluetooth() {
        // Checks the adapter directly, not the isEnabled flow, because the flow changes only once
        // the radio reports its new state.
        if (adapter.isEnabled) {
            if (isDebug) Log.d(TAG, "Tried to enable bluetooth but adapter is already enabled.")
        } else setBluetoothRadio(true)
    }

    /**
     * see [FeiSdk.disableBluetooth]
     */
    override suspend fun disableBluetooth() {
        if (!adapter.isEnabled) {
            if (isDebug) Log.d(TAG, "Tried to disable bluetooth but adapter is already disabled.")
        } else setBluetoothRadio(false)
    }

    /**
     * Always returns true, whatever the registration does.
     */
    override fun registerBroadcastReceiver(context: Context): Boolean {
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
        context.registerReceiver(broadcastReceiver, filter)
        return true
    }

    override suspend fun disconnectAll() {
        withContext(Dispatchers.IO) {
            // Holding the lock means a concurrent addConnectionToPool cannot slip an entry in
            // between closing the threads and publishing the empty list. Without it, that entry
            // would be dropped from the pool with its thread still open.
            poolLock.withLock {
                _deviceThreadConnection.value.forEach { it.thread.close() }
                _deviceThreadConnection.emit(listOf())
            }
        }
    }

    /**
     * Unregistering and disconnecting run in a launched coroutine, so true is returned before
     * either has finished. A receiver that was never registered is skipped. Once connections shows
     * the emptied pool, the collector that mirrors it stops.
     */
    override fun dispose(context: Context): Boolean {
        GlobalScope.launch {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. Catching it lets the disconnect below still run.
                context.unregisterReceiver(broadcastReceiver)
            } catch (e: IllegalArgumentException) {
                if (isDebug) Log.d(TAG, "Broadcast receiver was not registered.")
            }
            disconnectAll()
            // Waiting here before cancelling gives the collector time to mirror the empty pool.
            // Cancelling first would leave connections listing devices whose threads are closed.
            _connections.first { it.isEmpty() }
            connectionsSync.cancel()
        }
        return true
    }

    override fun requestPermissions(
        context: Context,
        requestPermissionLauncher: ActivityResultLauncher<String>,
        onGranted: () -> Unit
    ) {
        // API 29 (Q) and above check fine location; lower levels check coarse location. onGranted
        // runs only when the permission is already held. Otherwise the launcher asks for it, and
        // this method never calls onGranted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            when (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )) {
                PackageManager.PERMISSION_GRANTED -> onGranted()
                else -> requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        else when (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )) {
            PackageManager.PERMISSION_GRANTED -> onGranted()
            else -> requestPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    /**
     * This method is called when the connection between the socket and the client was established.
     *
     * @param socket the connected socket
     * @param device the provided [BluetoothDevice]
     */
    internal fun onSocketConnected(socket: BluetoothSocket, device: BluetoothDevice) {
        GlobalScope.launch {
            // The device captured here tags every message the thread delivers, so each message
            // reaches messageFromDevice with its source device.
            val messagingThread = FeiSdkMessagingThread(socket) { message -> onMessageReceived(device, message) }
            messagingThread.start()
            // addConnectionToPool suspends on poolLock, which is why this runs inside a launched
            // coroutine.
            addConnectionToPool(device, messagingThread)
        }
    }

    /**
     * Method is called if there is an error in connection.
     *
     * @param device the [BluetoothDevice]
     */
    internal fun onSocketConnectionFailed(device: BluetoothDevice) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                if (isDebug) Log.e(TAG, "Failed to connect to ${device.address}")
                SocketConnectionFailedHandler(this@FeiSdkImpl, device).execute()
            }
        }
    }

    /**
     * This method is called when a message is received from the MARS.
     *
     * @param device the device that sent the message
     * @param message the message from the MARS
     */
    internal fun onMessageReceived(device: BluetoothDevice, message: String) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                _messageFromDevice.emit(FeiSdkDeviceMessage(mapper.toModel(device), message))
            }
        }
    }

    /**
     * This method adds a socket connection between the SDK and the MARS into a internal pool.
     *
     * @param device the [BluetoothDevice]
     * @param messagingThread the socket connection thread
     */
    internal suspend fun addConnectionToPool(
        device: BluetoothDevice,
        messagingThread: FeiSdkMessagingThread
    ) {
        poolLock.withLock {
            val connectedSockets = _deviceThreadConnection.value.toMutableList()
            val index = connectedSockets.indexOfFirst { it.device.address == device.address }
            // Entries are matched by address rather than by object. An earlier thread for the same
            // address is closed and removed before the new one is added.
            if (index != -1) connectedSockets.removeAt(index).thread.close()
            // Example: with a pool of A then B, reconnecting A gives B then the new A, so a
            // replaced entry moves to the end of connections.
            connectedSockets.add(FeiSdkConnectedSocket(mapper.toModel(device), messagingThread))
            _deviceThreadConnection.emit(connectedSockets)
        }
    }

    internal fun onDevicePairStateChanged(device: FeiSdkBluetoothDevice) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                if (isDebug) Log.d(TAG, "Pair state changed for ${device.address}")
                // The changed device is only logged. The list is rebuilt from bondedDevices, which
                // lists only completed bonds, so a bond still forming does not appear yet.
                _pairedDevices.emit(mapper.toModel(adapter.bondedDevices))
            }
        }
    }

    internal fun onBluetoothRadioStateChanged(isEnabled: Boolean) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                _isEnabled.emit(isEnabled)
            }
        }
    }

    internal fun setIsDiscoveringState(isDiscovering: Boolean) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // The flow is a StateFlow, so reporting the same state twice in a row reaches
                // collectors once.
                _isDiscovering.emit(isDiscovering)
            }
        }
    }

    internal fun onDeviceDiscovered(device: BluetoothDevice) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // mapper.toModel produces the model whose address is compared below.
                val discovered = mapper.toModel(device)
                // A scan can report the same device more than once, so the list is kept unique by
                // address. update retries when another report changed the list meanwhile.
                _discoveredDevices.update { devices ->
                    if (devices.none { it.address == discovered.address }) devices + discovered else devices
                }
            }
        }
    }

    internal fun onDeviceConnected(device: BluetoothDevice) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // Only logs. The connections list tracks socket pool entries, not link-level
                // connect events.
                if (isDebug) Log.d(TAG, "Device connected: ${device.address}")
            }
        }
    }

    internal fun onDeviceDisconnected(device: BluetoothDevice) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                poolLock.withLock {
                    // Example: pool [A, B] with A disconnecting gives closing [A] and remaining
                    // [B]. An address not in the pool closes nothing and republishes the same
                    // entries, which the StateFlow does not re-emit as a change.
                    val (closing, remaining) =
                        _deviceThreadConnection.value.partition { it.device.address == device.address }
                    // Threads are closed before the shorter list is published, so a device never
                    // leaves connections while its thread is still open.
                    closing.forEach { it.thread.close() }
                    _deviceThreadConnection.emit(remaining)
                }
            }
        }
    }

    private fun setBluetoothRadio(isEnable: Boolean) {
        // enable and disable only request the change. The new state arrives later through
        // onBluetoothRadioStateChanged.
        if (isEnable) adapter.enable() else adapter.disable()
    }

    private fun setDiscoveringState(isDiscover: Boolean) {
        // With Bluetooth off, nothing is started or stopped and only a debug log is written. The
        // same happens when discovery is already in the requested state.
        if (!adapter.isEnabled) {
            if (isDebug) Log.d(TAG, "Failed to change discovery state, bluetooth is disabled.")
        } else if (isDiscover) {
            if (adapter.isDiscovering) {
                if (isDebug) Log.d(TAG, "Tried to start Discovery but it is already started.")
            } else {
                adapter.startDiscovery()
                if (isDebug) Log.d(TAG, "Discovery started.")
            }
        } else {
            if (!adapter.isDiscovering) { if (isDebug) Log.d(TAG, "Tried to stop discovery but it is was already stopped.") }
            else {
                adapter.cancelDiscovery()
                if (isDebug) Log.d(TAG, "Discovery stopped.")
            }
        }
    }

    companion object {
        private const val TAG = "[FEI SDK]"

        // Creates a new FeiSdkImpl instance
        fun install(
            application: Application,
            isRegisterBroadcastReceiver: Boolean,
            isDebug: Boolean,
            uuid: UUID,
            mapper: FeiSdkBluetoothDeviceMapper
        ): FeiSdk {
            if (isDebug) Log.d(TAG, "Creating a new instance with context $application")
            // The adapter comes from the BluetoothManager system service. The application context
            // is passed on, so a receiver registered later is bound to the application rather than
            // to a shorter-lived component.
            val adapter =
                (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            val applicationContext = application.applicationContext
            return install(
                applicationContext,
                adapter,
                isRegisterBroadcastReceiver,
                isDebug,
                uuid,
                mapper
            )
        }

        // Creates a new FeiSdkImpl instance
        fun install(
            context: Context,
            adapter: BluetoothAdapter,
            isRegisterBroadcastReceiver: Boolean,
            isDebug: Boolean,
            uuid: UUID,
            mapper: FeiSdkBluetoothDeviceMapper
        ): FeiSdk {
            if (isDebug) Log.d(TAG, "Creating a new instance with context $context")
            // When isRegisterBroadcastReceiver is false, this instance gets no system Bluetooth
            // broadcasts until the caller invokes registerBroadcastReceiver itself.
            return FeiSdkImpl(adapter, isDebug, uuid, mapper).apply {
                if (isDebug) Log.d(TAG, "New instance created successfully: $this")
                if (isRegisterBroadcastReceiver) {
                    registerBroadcastReceiver(context)
                    if (isDebug) Log.d(
                        TAG,
                        "Broadcast receiver registered, make sure to call dispose() to release resources."
                    )
                }
            }
        }
    }
}
