/*
 * Robolectric tests for ScanService, which connects to paired classic readers through RFCOMM
 * sockets and to advertising BLE readers through GATT, then reports scans, statuses and events to
 * a ScanServiceListener. Before each test, a fresh UsageGateway's URL is put in the
 * ScanService.USAGE_GATEWAY_PROPERTY system property and Bluetooth is initialized, so usage
 * registrations can be checked. Classic tests play the reader's side of the shadow socket with
 * reply and written. BLE tests fire the shadow GATT callback directly and flush listener calls
 * posted to the main looper with idle. Several tests sleep real time because the connect throttle
 * reads the wall clock.
 */
package com.melromex.scannersdk

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.os.Looper
import android.os.ParcelUuid
import com.melromex.scannersdk.ScanServiceListener.ConnectionStatus.CONNECTED
import com.melromex.scannersdk.ScanServiceListener.ConnectionStatus.CONNECTING
import com.melromex.scannersdk.ScanServiceListener.ConnectionStatus.TRYING_TO_CONNECT
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import testsupport.Bluetooth.adapter
import testsupport.Bluetooth.app
import testsupport.Bluetooth.device
import testsupport.Bluetooth.reply
import testsupport.Bluetooth.waitUntil
import testsupport.Bluetooth.written
import usagegateway.UsageGateway

@RunWith(RobolectricTestRunner::class)
class ScanServiceTest {
    /**
     * Paired readers are given this UUID, and the test fetches the shadow socket with it; test
     * compatiblePairedDevicesAreTheKnownReadersThenTheBleEntries shows that a bonded reader
     * without it is left out of compatiblePairedDevices.
     */
    private val serial = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Uses copy-on-write lists because service threads and the main looper add entries while the
     * test thread polls them in waitUntil.
     */
    private class Listener : ScanServiceListener {
        val scans = CopyOnWriteArrayList<String>()
        val statuses = CopyOnWriteArrayList<ScanServiceListener.ConnectionStatus>()
        val events = CopyOnWriteArrayList<String>()
        override fun didReceiveScan(scan: MicrochipScan) { scans += scan.microchip }
        override fun notifyConnectFailure() { events += "failure" }
        override fun notifyDeviceDisconnected() { events += "disconnected" }
        override fun notifyDeviceNotFound() { events += "not found" }
        override fun updateStatus(status: ScanServiceListener.ConnectionStatus) { statuses += status }
    }

    private val listener = Listener()
    /**
     * JUnit builds a new test instance per test, so every test gets its own listener and service;
     * the service is only usable after start calls initializeBluetooth.
     */
    private val service = ScanService(listener)
    private lateinit var gateway: UsageGateway

    @Before
    fun start() {
        gateway = UsageGateway(0)
        // The gateway's URL is set before Bluetooth is initialized, so any usage recorded during
        // the test goes to this test's gateway.
        System.setProperty(ScanService.USAGE_GATEWAY_PROPERTY, gateway.url())
        shadowOf(adapter).setEnabled(true)
        // initializeBluetooth needs the adapter enabled; the first test shows it returning false
        // once the radio is off.
        assertTrue(service.initializeBluetooth(app))
    }

    @After
    fun stop() = gateway.stop()

    /**
     * Runs the main-looper tasks that fall due within time; with Duration.ZERO it runs only the
     * tasks already due, which delivers the listener calls the service has posted.
     */
    private fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /**
     * Replaces the adapter's bonded set with just this device, so a test that needs several
     * readers must set the set itself, as
     * compatiblePairedDevicesAreTheKnownReadersThenTheBleEntries does.
     */
    private fun pairedReader(name: String, address: String = "00:11:22:33:44:55", uuid: Boolean = true): BluetoothDevice =
        device(address, name, BluetoothDevice.BOND_BONDED).also {
            if (uuid) shadowOf(it).setUuids(arrayOf(ParcelUuid(serial)))
            shadowOf(adapter).setBondedDevices(setOf(it))
        }

    private fun connectClassic(): BluetoothSocket {
        val reader = pairedReader("GPR+ 0042")
        service.connect(service.compatiblePairedDevices.first(), true)
        waitUntil("classic connection") { CONNECTED in listener.statuses }
        // The shadow hands out one socket for all devices, so this is the same socket the service
        // connected, and the test can read what the service wrote and feed it replies.
        return reader.createRfcommSocketToServiceRecord(serial)
    }

    private val readerService = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    /**
     * Gets its value set by bleReaderIsFoundConnectedAndItsReadingsDecoded just before
     * onCharacteristicChanged is fired with it.
     */
    private val readCharacteristic = BluetoothGattCharacteristic(SureSense.SURESENSE_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)

    /** A SureSense reader advertises, the service connects GATT and reads its config. */
    private fun connectBle(scanService: ScanService = service): BluetoothGatt {
        scanService.connect(BluetoothScanner("Suresense"), false)
        val scan = shadowOf(adapter).leScanCallbacks.last()
        // A non-reader advert comes first and must be passed over; the later assertion of a single
        // CONNECTING status shows that only the reader was connected.
        scan.onLeScan(device("00:11:22:33:44:66", "Phone"), -40, ByteArray(0))
        val reader = device("00:11:22:33:44:77", "SURESENSE 7")
        scan.onLeScan(reader, -40, ByteArray(0))
        idle()
        assertEquals(listOf(CONNECTING), listener.statuses)
        val config = BluetoothGattCharacteristic(SureSense.SURESENSE_CONFIG, BluetoothGattCharacteristic.PROPERTY_READ, 0)
        // The config read during setup returns these 15 bytes, so they must be in place before the
        // link is reported up.
        config.value = ByteArray(15).also { it[9] = 0x0A; it[10] = 0x01 }
        readerService.addCharacteristic(config)
        readerService.addCharacteristic(readCharacteristic)
        // single() also checks that the service opened exactly one GATT connection, to the reader
        // only.
        val gatt = shadowOf(reader).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(readerService)
        shadowOf(gatt).allowCharacteristicNotification(readCharacteristic)
        // Reporting the link up lets the service discover readerService, read the config and
        // enable notification; idle then delivers CONNECTED.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
        return gatt
    }

    @Test
    fun getInstanceKeepsOneServiceAndTakesALaterListener() {
        val first = ScanService.getInstance(listener)
        assertSame(first, ScanService.getInstance(null))
        val later = Listener()
        assertSame(first, ScanService.getInstance(later))
        first.notifyClientOfScan("985000000000001")
        idle()
        assertEquals(listOf("985000000000001"), later.scans)
        assertTrue(listener.scans.isEmpty())
        shadowOf(adapter).setEnabled(false)
        assertFalse(first.initializeBluetooth(app))
    }

    @Test
    fun compatiblePairedDevicesAreTheKnownReadersThenTheBleEntries() {
        val readers = listOf("GPR+ 1", "UWSR 2", "AFX110 3", "LPR 4", "Phone 5").mapIndexed { i, name ->
            pairedReader(name, "00:11:22:33:44:0$i")
        }
        val withoutUuids = listOf("GPR+ no uuid", "AFX110 no uuid", "LPR no uuid").mapIndexed { i, name ->
            pairedReader(name, "00:11:22:33:44:1$i", uuid = false)
        }
        shadowOf(adapter).setBondedDevices(readers.toSet() + withoutUuids)
        val scanners = service.compatiblePairedDevices
        assertEquals(setOf("GPR+ 1:com.allflex-europe.gprplus_110", "UWSR 2:com.allflex-europe.gprplus_110",
            "AFX110 3:com.allflex-europe.afx110", "LPR 4:com.allflex-europe.lpr"),
            scanners.dropLast(2).map { "${it.name}:${it.type}" }.toSet())
        assertTrue(scanners.dropLast(2).all { it.scannerType == BluetoothScanner.ScannerType.BLUETOOTH })
        assertEquals(listOf("Equitrace", "Suresense"), scanners.takeLast(2).map { it.type })
        assertTrue(scanners.takeLast(2).all { it.scannerType == BluetoothScanner.ScannerType.BLE && it.device == null })
    }

    @Test
    fun classicReaderIsAskedItsSerialAndEachReadingReachesTheListener() {
        val socket = connectClassic()
        assertEquals("serial\r\n", String(written(socket, 8)))
        reply(socket, "serial\r\nSN42\r\n".toByteArray())
        // The pause makes the serial reply and the first reading arrive as separate reads on the
        // stream.
        Thread.sleep(100)
        reply(socket, "9851000000123456789\r\n".toByteArray())
        waitUntil("first reading") { listener.scans.size == 1 }
        reply(socket, "985000000000002,ALT\r\n".toByteArray())
        waitUntil("second reading") { listener.scans.size == 2 }
        assertEquals(listOf("985123456789", "985000000000002"), listener.scans)
        // Two readings lead to two registrations; the first carries the reader's serial and the
        // GPR+ scanner id.
        waitUntil("usage") { gateway.registrations.size == 2 }
        assertEquals("SN42", gateway.registrations[0]["serial"])
        assertEquals(ScanService.COM_ALLFLEX_EUROPE_GPRPLUS_110, gateway.registrations[0]["scanner"])
    }

    @Test
    fun insecureConnectWithTheRadioOffRetriesUntilItConnects() {
        pairedReader("GPR+ 0042")
        val scanner = service.compatiblePairedDevices.first()
        shadowOf(adapter).setEnabled(false) // no socket can be made
        service.connect(scanner, false)
        Thread.sleep(1000)
        shadowOf(adapter).setEnabled(true)
        waitUntil("connection once the radio is on") { CONNECTED in listener.statuses }
    }

    @Test
    fun connectingAgainWithinTenSecondsIsDropped() {
        service.connect(BluetoothScanner("Equitrace"), false)
        assertEquals(1, shadowOf(adapter).leScanCallbacks.size)
        service.disconnect()
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
        service.connect(BluetoothScanner("Equitrace"), false)
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
        Thread.sleep(10_000) // the throttle reads the wall clock
        service.connect(BluetoothScanner("Equitrace"), false)
        assertEquals(1, shadowOf(adapter).leScanCallbacks.size)
    }

    @Test
    fun bleReaderIsFoundConnectedAndItsReadingsDecoded() {
        val gatt = connectBle()
        assertEquals(listOf(CONNECTING, CONNECTED), listener.statuses)
        readCharacteristic.value = byteArrayOf(123, 0, 0, 0, 0x40, 246.toByte(), 100)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, readCharacteristic)
        idle()
        assertEquals(listOf("985000000000123"), listener.scans)
    }

    @Test
    fun bleWithoutAReaderOrWithAFailingGattIsReported() {
        service.connect(BluetoothScanner("Equitrace"), false)
        idle(Duration.ofSeconds(10))
        assertEquals(listOf("not found"), listener.events)
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
        listener.statuses.clear()
        ScanService(listener).apply { initializeBluetooth(app) }.connect(BluetoothScanner("Suresense"), false)
        val refusing = device("00:11:22:33:44:76", "Equitrace 1")
        shadowOf(adapter).leScanCallbacks.last().onLeScan(refusing, -40, ByteArray(0))
        shadowOf(refusing).bluetoothGatts.single().let { shadowOf(it).gattCallback.onConnectionStateChange(it, 133, BluetoothProfile.STATE_DISCONNECTED) }
        // No idle comes before this assertion, so the failure reaches the listener without waiting
        // on the main looper.
        assertEquals(listOf("not found", "failure"), listener.events)
        val empty = ScanService(listener).apply { initializeBluetooth(app) }
        empty.connect(BluetoothScanner("Suresense"), false)
        val reader = device("00:11:22:33:44:78", "Equitrace 2")
        shadowOf(adapter).leScanCallbacks.last().onLeScan(reader, -40, ByteArray(0))
        val gatt = shadowOf(reader).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertEquals(listOf("not found", "failure", "failure"), listener.events)
    }

    @Test
    fun disconnectAndADroppedBleLinkAreReported() {
        val socket = connectClassic()
        thread { reply(socket, "985000000000001\r\n".toByteArray()) }.join() // the reader's side then goes away
        waitUntil("reading") { listener.scans.isNotEmpty() }
        Thread.sleep(200) // back in read
        service.disconnect()
        waitUntil("disconnect", 10000) { "disconnected" in listener.events }
        assertEquals(TRYING_TO_CONNECT, listener.statuses.last())
        listener.statuses.clear()
        // A connected reader switched off or out of range: status 8, the link's supervision timeout.
        val gatt = connectBle(ScanService(listener).apply { initializeBluetooth(app) })
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertEquals(listOf("disconnected", "disconnected"), listener.events)
        assertEquals(listOf(CONNECTING, CONNECTED, TRYING_TO_CONNECT), listener.statuses)
    }

    @Test
    fun lostClassicLinkReconnects() {
        val socket = connectClassic()
        Thread.sleep(10_000) // past the reconnection throttle, which reads the wall clock
        thread { reply(socket, "985000000000001\r\n".toByteArray()) }.join()
        ShadowBluetoothDevice.reset() // a new socket for the reconnection: the shadow keeps one for all devices
        waitUntil("loss") { "disconnected" in listener.events }
        waitUntil("reconnection") { listener.statuses.count { it == CONNECTED } == 2 }
        assertEquals(listOf(CONNECTED, TRYING_TO_CONNECT, CONNECTED), listener.statuses.take(3))
    }

    @Test
    fun reconnectReportsTheStatusAndScansAgainForABleReader() {
        connectClassic()
        service.reconnect()
        assertEquals(listOf(CONNECTED, CONNECTED), listener.statuses)
        val ble = ScanService(listener).apply { initializeBluetooth(app) }
        ble.connect(BluetoothScanner("Equitrace"), false)
        val scans = shadowOf(adapter).leScanCallbacks.size
        ble.reconnect()
        assertEquals(scans + 1, shadowOf(adapter).leScanCallbacks.size)
        assertEquals(2, listener.statuses.size)
    }

    @Test
    fun textScansAreSplitAtTheFirstCommaAndLongOnesCut() {
        service.notifyClientOfScan("985000000000123,  ALT")
        service.notifyClientOfScan(",985000000000124")
        service.notifyClientOfScan("123456789012345678901234567")
        service.notifyClientOfScan("12345678901234567890123456")
        idle()
        assertEquals(listOf("985000000000123", ",985000000000124", "123456789012345", "12345678901234567890123456"), listener.scans)
    }

    @Test
    fun usageIsPostedSignedToTheGateway() {
        ScanService.recordUsage("SN7", ScanService.COM_ALLFLEX_EUROPE_LPR, "app.id")
        waitUntil("registration") { gateway.registrations.isNotEmpty() }
        val registration = gateway.registrations.single()
        assertEquals(listOf("SN7", "Android", ScanService.COM_ALLFLEX_EUROPE_LPR, "app.id", "register"),
            listOf("serial", "type", "scanner", "app", "task").map { registration[it] })
        assertTrue(registration["nonce"]!!.toInt() in 10000000..109999999)
    }

    @Test
    fun sureSenseDecodesChipTemperatureConfigAndScanTime() {
        val sureSense = SureSense()
        val scan = byteArrayOf(123, 0, 0, 0, 0x40, 246.toByte(), 100, 40, 0, 0, 0)
        assertEquals("985000000000123", sureSense.getMicrochipString(scan))
        assertEquals("34.5", sureSense.getTemperature(scan))
        assertNull(sureSense.getTemperature(ByteArray(7)))
        val config = byteArrayOf(0, 0, 0, 0, 0, 100, 0, 0, 0, 0x0A, 0x01, 0xB2.toByte(), 0x03, 0x04, 0xFF.toByte())
        sureSense.setConfig(config)
        assertEquals("a1b234ff", sureSense.serialNumber)
        assertEquals(100, sureSense.secondsSinceDeviceReset(config))
        val before = System.currentTimeMillis() / 1000
        // setConfig is called again after before is taken, so its reference time falls between
        // before and now. The asserts then place the scan 60 seconds earlier, give or take the
        // seconds the test takes.
        sureSense.setConfig(config)
        val timestamp = sureSense.timestampOfScan(scan)
        val age = sureSense.ageOfScanInSeconds(scan)
        val now = System.currentTimeMillis() / 1000
        assertTrue(timestamp in before - 60..now - 60)
        assertTrue(age in 60..60 + now - before)
        assertTrue(timestamp + age in before..now)
    }
}
