/*
 * Robolectric tests for DatamarsScanService, the FeiSdk beneath it, HomeViewModel, the server
 * connection thread and the device mapper. The service pushes radio state, device lists,
 * connections and messages to a delegate, which records them. Radio and device broadcasts reach
 * FeiSdkBroadcastReceiver, while the shared shadow socket lets a test read the commands written
 * and write a reader's replies. The work happens off the test thread, so most checks poll with
 * waitUntil; tests on FeiSdk itself read the last value of its flows through replayCache.
 */
package pt.ley.fei.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityOptionsCompat
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import pt.ley.fei.sdk.implementation.FeiSdkBroadcastReceiver
import pt.ley.fei.sdk.model.FeiSdkBluetoothDevice
import pt.ley.fei.sdk.model.FeiSdkDeviceMessage
import pt.ley.fei.sdk.model.mapper.FeiSdkBluetoothDeviceMapper
import pt.ley.fei.sdk.threading.FeiSdkServerConnectionThread
import testsupport.Bluetooth.adapter
import testsupport.Bluetooth.app
import testsupport.Bluetooth.broadcast
import testsupport.Bluetooth.device
import testsupport.Bluetooth.reply
import testsupport.Bluetooth.waitUntil
import testsupport.Bluetooth.written

@RunWith(RobolectricTestRunner::class)
class DatamarsScanServiceTest {
    /**
     * Fetches the shadow socket the service connected; the shadow keeps one socket for all
     * devices.
     */
    private val serial = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val mapper = FeiSdkBluetoothDeviceMapper()

    /** The app's delegate: keeps the last value of each list and every message. */
    private class Delegate : DatamarsScanServiceDelegate {
        var enabled: Boolean? = null
        var scanning: Boolean? = null
        var paired: List<FeiSdkBluetoothDevice>? = null
        var discovered: List<FeiSdkBluetoothDevice>? = null
        val discoveredLists = mutableListOf<List<FeiSdkBluetoothDevice>>()
        var connections: List<FeiSdkBluetoothDevice>? = null
        val messages = mutableListOf<FeiSdkDeviceMessage>()
        override fun didReceivedMessage(message: FeiSdkDeviceMessage) { messages += message }
        override fun discoveredDevicesListChanged(discoveredDevices: List<FeiSdkBluetoothDevice>) {
            discovered = discoveredDevices; discoveredLists += discoveredDevices
        }
        override fun newDevicesConnections(newConnectedDevices: List<FeiSdkBluetoothDevice>) { connections = newConnectedDevices }
        override fun pairedDevicesListChanged(pairedDevices: List<FeiSdkBluetoothDevice>) { paired = pairedDevices }
        override fun isBlutoothEnabledStateChanged(isEnabled: Boolean) { enabled = isEnabled }
        override fun isScanningStateChanged(isScanning: Boolean) { scanning = isScanning }
    }

    private val delegate = Delegate()
    private lateinit var service: DatamarsScanService

    @Before
    fun start() {
        shadowOf(adapter).setEnabled(true)
        service = DatamarsScanService(app, delegate)
        // Construction pushes its first values asynchronously, so each test starts only after
        // connections and discovered have arrived.
        waitUntil("the first values") { delegate.connections != null && delegate.discovered != null }
    }

    /**
     * Waits until the device appears among the delegate's connections, then returns the socket,
     * which must be taken before any later ShadowBluetoothDevice.reset.
     */
    private fun connect(device: BluetoothDevice): BluetoothSocket {
        service.connectToTheDevice(mapper.toModel(device))
        waitUntil("connection") { delegate.connections?.any { it.address == device.address } == true }
        return device.createRfcommSocketToServiceRecord(serial)
    }

    @Test
    fun startInstallsTheReceiverAndReportsTheState() {
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is FeiSdkBroadcastReceiver })
        assertEquals(true, delegate.enabled)
        assertEquals(false, delegate.scanning)
        assertEquals(emptyList<FeiSdkBluetoothDevice>(), delegate.paired)
    }

    @Test
    fun scanTurnsBluetoothOnAndReportsEachFoundDeviceOnce() {
        shadowOf(adapter).setEnabled(false)
        service.startScan()
        waitUntil("discovery") { adapter.isEnabled && adapter.isDiscovering }
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        waitUntil("scanning") { delegate.scanning == true }
        val mars = device("00:11:22:33:44:55")
        broadcast(BluetoothDevice.ACTION_FOUND, mars)
        waitUntil("found") { delegate.discovered?.size == 1 }
        broadcast(BluetoothDevice.ACTION_FOUND, mars)
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:66", name = null))
        waitUntil("second device") { delegate.discovered?.size == 2 }
        assertEquals(listOf("00:11:22:33:44:55", "00:11:22:33:44:66"), delegate.discovered!!.map { it.address })
        assertTrue(delegate.discoveredLists.none { list -> list.size != list.distinctBy { it.address }.size })
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        waitUntil("scan end") { delegate.scanning == false }
    }

    @Test
    fun pairedDevicesAreListed() {
        val mars = device("00:11:22:33:44:55", bond = BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(mars))
        service.searchPairedDevices()
        waitUntil("paired list") { delegate.paired?.map { it.address } == listOf(mars.address) }
        assertEquals(FeiSdkBluetoothDevice.PairState.PAIRED, delegate.paired!![0].pairState)
    }

    @Test
    fun pairingAsksForABondAndTheBroadcastRefreshesThePairedList() {
        val mars = device("00:11:22:33:44:55")
        shadowOf(mars).setCreatedBond(true)
        service.pairToTheDevice(mapper.toModel(mars))
        waitUntil("bond") { mars.bondState == BluetoothDevice.BOND_BONDED }
        shadowOf(adapter).setBondedDevices(setOf(mars))
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, mars)
        waitUntil("paired list") { delegate.paired?.map { it.address } == listOf(mars.address) }
    }

    @Test
    fun connectionReportsTheDeviceAndFailureReachesTheMessages() {
        val mars = device("00:11:22:33:44:55", bond = BluetoothDevice.BOND_BONDED)
        val first = connect(mars)
        // Tapped again, the reader's link is replaced: it is listed once and commands use the new socket.
        ShadowBluetoothDevice.reset()
        service.connectToTheDevice(mapper.toModel(mars))
        val second = mars.createRfcommSocketToServiceRecord(serial)
        waitUntil("the earlier link closed") { second.isConnected && !first.isConnected }
        // Gives the service time to finish swapping links before the scan command is sent.
        Thread.sleep(100)
        service.sendScanCommand(mapper.toModel(mars))
        waitUntil("scan command on the new link") { shadowOf(second).outputStreamSink.available() >= 4 }
        assertEquals(".r\r\n", String(written(second, 4)))
        assertEquals(listOf(mars.address), delegate.connections!!.map { it.address })
        ShadowBluetoothDevice.reset()
        val other = device("00:11:22:33:44:66")
        other.createRfcommSocketToServiceRecord(serial).close() // the reader refuses
        service.connectToTheDevice(mapper.toModel(other))
        // A refused connection reaches the messages as "Connection failed, please try again." for
        // that device, and the connections still list only the first reader.
        waitUntil("failure message") { delegate.messages.isNotEmpty() }
        assertEquals(other.address, delegate.messages[0].device.address)
        assertEquals("Connection failed, please try again.", delegate.messages[0].message)
        assertEquals(listOf(mars.address), delegate.connections!!.map { it.address })
    }

    @Test
    fun scanCommandIsWrittenAndTheReplyIsAssembledFromPieces() {
        val mars = device("00:11:22:33:44:55", bond = BluetoothDevice.BOND_BONDED)
        val socket = connect(mars)
        service.sendScanCommand(mapper.toModel(mars))
        assertEquals(".r\r\n", String(written(socket, 4)))
        reply(socket, "985000".toByteArray())
        Thread.sleep(100)
        reply(socket, "1234567\r\n".toByteArray())
        waitUntil("reply") { delegate.messages.isNotEmpty() }
        assertEquals("9850001234567\r\n", delegate.messages.single().message)
        assertEquals(mars.address, delegate.messages.single().device.address)
    }

    @Test
    fun disconnectsCloseTheSocketsAndUpdateTheConnections() {
        val first = device("00:11:22:33:44:55")
        val second = device("00:11:22:33:44:66")
        val third = device("00:11:22:33:44:77")
        connect(first); connect(second); connect(third)
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, first)
        waitUntil("ACL disconnect") { delegate.connections?.size == 2 }
        service.disconnectTheDevice(mapper.toModel(second))
        waitUntil("one disconnected") { delegate.connections?.map { it.address } == listOf(third.address) }
        service.disconnectAllCommand()
        waitUntil("all disconnected") { delegate.connections == emptyList<FeiSdkBluetoothDevice>() }
        assertFalse(third.createRfcommSocketToServiceRecord(serial).isConnected)
    }

    @Test
    fun radioBroadcastsReachTheDelegateAndTheSdkSwitchesTheRadio() {
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, state = BluetoothAdapter.STATE_OFF)
        waitUntil("off") { delegate.enabled == false }
        // STATE_TURNING_ON leaves enabled false; only STATE_ON sets it to true.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, state = BluetoothAdapter.STATE_TURNING_ON)
        Thread.sleep(100)
        waitUntil("still off") { delegate.enabled == false }
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, state = BluetoothAdapter.STATE_ON)
        waitUntil("on") { delegate.enabled == true }
        // enableBluetooth and disableBluetooth are suspend functions that switch the adapter
        // itself, so the state can be checked right after runBlocking returns.
        val sdk = FeiSdk.install(app, isRegisterBroadcastReceiver = false)
        runBlocking { sdk.disableBluetooth() }
        assertFalse(adapter.isEnabled)
        runBlocking { sdk.enableBluetooth() }
        assertTrue(adapter.isEnabled)
    }

    @Test
    fun permissionsRunOnGrantedOrAskForLocation() {
        val asked = mutableListOf<String>()
        val launcher = object : ActivityResultLauncher<String>() {
            override fun launch(input: String, options: ActivityOptionsCompat?) { asked += input }
            override fun unregister() {}
            override fun getContract() = throw UnsupportedOperationException()
        }
        val sdk = FeiSdk.install(app, isRegisterBroadcastReceiver = false)
        var granted = 0
        sdk.requestPermissions(app, launcher) { granted++ }
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked)
        assertEquals(0, granted)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        sdk.requestPermissions(app, launcher) { granted++ }
        assertEquals(1, granted)
        assertEquals(1, asked.size)
    }

    @Test
    fun disposeUnregistersTheReceiverAndClosesConnections() {
        val sdk = FeiSdk.install(app, adapter)
        val mars = device("00:11:22:33:44:55")
        runBlocking { sdk.connect(mars.address) }
        val socket = mars.createRfcommSocketToServiceRecord(serial)
        waitUntil("connection") { sdk.connections.replayCache.single().isNotEmpty() }
        assertTrue(sdk.dispose(app))
        waitUntil("closed") { sdk.connections.replayCache.single().isEmpty() }
        waitUntil("unregistered") { shadowOf(app).registeredReceivers.count { it.broadcastReceiver is FeiSdkBroadcastReceiver } == 1 }
        assertFalse(socket.isConnected)
        // An SDK installed without its receiver still closes its connections.
        ShadowBluetoothDevice.reset() // a new socket: the shadow keeps one for all devices
        val bare = FeiSdk.install(app, adapter, isRegisterBroadcastReceiver = false)
        runBlocking { bare.connect(mars.address) }
        val second = mars.createRfcommSocketToServiceRecord(serial)
        waitUntil("second connection") { bare.connections.replayCache.single().isNotEmpty() }
        assertTrue(bare.dispose(app))
        waitUntil("closed without a receiver") { bare.connections.replayCache.single().isEmpty() }
        assertFalse(second.isConnected)
    }

    @Test
    fun serverThreadAcceptsOneConnectionAndHandsItOn() {
        val accepted = mutableListOf<BluetoothSocket>()
        val thread = FeiSdkServerConnectionThread(adapter, "MARS", serial) { accepted += it }
        @Suppress("UNCHECKED_CAST")
        val server = (FeiSdkServerConnectionThread::class.java.getDeclaredField("mmServerSocket\$delegate")
            .apply { isAccessible = true }.get(thread) as Lazy<BluetoothServerSocket>).value
        thread.start()
        val socket = shadowOf(server).deviceConnected(device("00:11:22:33:44:55"))
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertEquals(listOf(socket), accepted)
    }

    @Test
    fun homeViewModelSwitchesTheRadioAndConnectsOrPairsByPairState() {
        val sdk = FeiSdk.install(app, adapter, isRegisterBroadcastReceiver = false)
        val model = HomeViewModel(sdk)
        model.setBluetoothState(false)
        waitUntil("radio off") { !adapter.isEnabled }
        model.setBluetoothState(true)
        waitUntil("radio on") { adapter.isEnabled }
        val stranger = device("00:11:22:33:44:66")
        shadowOf(stranger).setCreatedBond(true)
        model.onItemCta(mapper.toModel(stranger))
        waitUntil("bond asked") { stranger.bondState == BluetoothDevice.BOND_BONDED }
        model.onItemCta(mapper.toModel(device("00:11:22:33:44:55", bond = BluetoothDevice.BOND_BONDED)))
        waitUntil("connected") { sdk.connections.replayCache.single().map { it.address } == listOf("00:11:22:33:44:55") }
        shadowOf(adapter).setBondedDevices(setOf(stranger))
        model.paired()
        waitUntil("paired") { sdk.pairedDevices.replayCache.single().size == 1 }
        model.discover()
        waitUntil("discovering") { adapter.isDiscovering }
    }

    @Test
    fun installWithTheCallersAdapterRegistersTheReceiver() {
        val before = shadowOf(app).registeredReceivers.size
        val sdk = FeiSdk.install(app, adapter)
        assertEquals(before + 1, shadowOf(app).registeredReceivers.size)
        assertEquals(listOf(true), sdk.isEnabled.replayCache)
    }

    @Test
    fun mapperFillsMissingNamesAndMapsBondStates() {
        val model = mapper.toModel(device("00:11:22:33:44:55", name = null, bond = BluetoothDevice.BOND_BONDING))
        assertEquals("No name detected", model.name)
        assertEquals(FeiSdkBluetoothDevice.PairState.PAIRING, model.pairState)
        assertEquals(FeiSdkBluetoothDevice.PairState.NONE, FeiSdkBluetoothDevice.toPairState(BluetoothDevice.ERROR))
        assertNotNull(model.alias)
    }
}
