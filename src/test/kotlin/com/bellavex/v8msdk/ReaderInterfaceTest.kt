/*
 * Exercises ReaderInterface end to end under Robolectric, with shadowed adapter, sockets and GATT
 * objects playing the reader's side. A recording callback turns every reader event into a string,
 * so tests can assert on the order of events. Helpers read framed commands from the output of the
 * classic socket and feed replies either into the socket's input or as a GATT notification.
 * connectClassic and connectBle cover the two link types, and handshake answers the first three
 * commands. The tests cover connect fallbacks, the handshake, the micro app update, scans,
 * exports, contact writes, the watchdog and the device dialog.
 */
package com.bellavex.v8msdk

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import testsupport.Bluetooth.adapter
import testsupport.Bluetooth.app
import testsupport.Bluetooth.broadcast
import testsupport.Bluetooth.device
import testsupport.Bluetooth.readFully
import testsupport.Bluetooth.waitUntil

@RunWith(RobolectricTestRunner::class)
class ReaderInterfaceTest {
    private class Callbacks : ReaderInterface.ReaderInterfaceCallbacks {
        /**
         * Events are added from worker threads while the test thread reads them, so a
         * copy-on-write list is used.
         */
        val events = CopyOnWriteArrayList<String>()
        override fun startUpdate(size: Int) { events += "startUpdate $size" }
        override fun updateStatus(progress: Int) { events += "updateStatus $progress" }
        override fun endUpdate(success: Boolean, status: V8mDeviceUpdateStatus?) { events += "endUpdate $success $status" }
        override fun connecting() { events += "connecting" }
        override fun connected() { events += "connected" }
        override fun connectionError(e: V8mConnectionError?) { events += "connectionError $e" }
        override fun disconnected(e: V8mDisconnectionCause?) { events += "disconnected $e" }
        override fun btError(error: V8mBluetoothError?) { events += "btError $error" }
        override fun version(v: String?) { events += "version $v" }
        override fun battery(level: Int) { events += "battery $level" }
        /**
         * The null-safe chains print null for any missing part, so a scan with no contact ends in
         * null/null.
         */
        override fun scan(result: ScanResult, expectsContact: Boolean) {
            events += "scan ${result.scan?.xpdr?.id} ${result.scan?.xpdr?.type} ${result.contact?.cardholder}/${result.contact?.contact} $expectsContact"
        }
        override fun export(result: ScanResult, index: Int) { events += "export $index ${result.scan.xpdr.id}" }
        override fun scanFeedback(status: Boolean) { events += "scanFeedback $status" }
        override fun scanFailure() { events += "scanFailure" }
    }

    private val callbacks = Callbacks()
    /**
     * The callbacks are set before any connection is made, so the first connecting event is
     * recorded.
     */
    private val reader = ReaderInterface().apply { setCallbacks(callbacks) }
    /**
     * Opens the same preferences file as the reader, so a test can set and check the stored
     * classic address.
     */
    private val preferences = AppPreferences(app)
    private val readerAddress = "00:11:22:33:44:88"
    private lateinit var socket: BluetoothSocket
    private lateinit var gatt: BluetoothGatt

    /**
     * Every test starts with the adapter on; tests that need it off switch it off themselves.
     */
    @Before
    fun start() = shadowOf(adapter).setEnabled(true)

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    /**
     * Waits until the exact event string is in the list, with a 5-second default limit.
     */
    private fun waitFor(event: String, millis: Long = 5000) = waitUntil(event, millis) { event in callbacks.events }

    /** The next command the reader gets on the classic link; the watchdog's pings are skipped. */
    private fun command(): ByteArray {
        while (true) {
            // Every frame starts with three bytes. A third byte of 0xfe marks the 4-byte ping fe
            // 00 fe 01, so its last byte is read and dropped.
            val head = readFully(shadowOf(socket).outputStreamSink, 3)
            if (head[2] == 0xfe.toByte()) { readFully(shadowOf(socket).outputStreamSink, 1); continue }
            val rest = generateSequence { readFully(shadowOf(socket).outputStreamSink, 1)[0] }
            val body = mutableListOf<Byte>()
            // The body is read one byte at a time until it ends in 0xfe 0x01. For fe 00 07 fe 01,
            // the head is fe 00 07 and the loop stops after two body bytes.
            for (b in rest) { body += b; if (body.size >= 2 && body[body.size - 2] == 0xfe.toByte() && b == 1.toByte()) break }
            return head + body
        }
    }

    /**
     * Once a GATT link exists, replies are delivered as notifications of the ffe1 characteristic;
     * otherwise they are written into the input of the classic socket.
     */
    private fun answer(data: ByteArray) =
        if (::gatt.isInitialized) {
            val notification = BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), PROPERTY_NOTIFY, 0)
            notification.value = data
            // The reader's callback is called directly on the test thread.
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notification)
        } else shadowOf(socket).inputStreamFeeder.run { write(data); flush() }

    /** A classic reader, stored as the last one that answered, connects and answers the first ping. */
    private fun connectClassic() {
        // The device is bonded and its address is stored, so connectToReader takes the classic
        // path without showing the dialog.
        val device = device(readerAddress, "V8M", BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        preferences.setBtPairedDeviceMac(readerAddress)
        reader.connectToReader(app, "Readers")
        // The test relies on this returning the socket that the reader opened for the same device
        // and UUID, so that it can read the reader's output.
        socket = device.createRfcommSocketToServiceRecord(ReaderInterface.BT_SERVICE_UUID)
        // The first frame on the link is the 4-byte ping, and the reply 0x80 completes the
        // connection.
        assertArrayEquals(bytes(0xfe, 0, 0xfe, 1), readFully(shadowOf(socket).outputStreamSink, 4))
        answer(bytes(0x80))
        waitFor("connected")
    }

    /** A BTLE reader is advertised, its GATT channel opens and it answers the first ping. */
    private fun connectBle(service: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), firstAnswer: Int? = 0x80) {
        reader.connectToReader(app, "Readers")
        val device = device(readerAddress, "RT250-BT4")
        // Exactly one LE scan callback must be registered. It is handed an advertisement from a
        // device whose name the reader accepts.
        shadowOf(adapter).leScanCallbacks.single().onLeScan(device, -40, ByteArray(0))
        // The last GATT object on the device is the one this connection opened.
        gatt = shadowOf(device).bluetoothGatts.last()
        // The reader's own callback is kept so that the wrapper below can forward to it.
        val system = shadowOf(gatt).gattCallback
        // The system reports a link's end later, not inside disconnect() as the shadow does.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // State changes are posted to the main looper, so they reach the reader only after
                // the current call has returned.
                Handler(Looper.getMainLooper()).post { system.onConnectionStateChange(gatt, status, newState) }
            }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = system.onServicesDiscovered(gatt, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                system.onCharacteristicWrite(gatt, c, status)
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) = system.onCharacteristicChanged(gatt, c)
        })
        // A primary service with a write-and-notify ffe1 characteristic. The service UUID is a
        // parameter so that a test can offer a wrong one.
        val readerService = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        readerService.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), PROPERTY_WRITE or PROPERTY_NOTIFY, 0))
        shadowOf(gatt).addDiscoverableService(readerService)
        shadowOf(gatt).notifyConnection(readerAddress)
        // Runs the posted connection callbacks, and the work they trigger, before the first reply.
        shadowOf(Looper.getMainLooper()).idle()
        // A null firstAnswer leaves the ping unanswered.
        firstAnswer?.let { answer(bytes(it)) }
    }

    /** Version, micro app check and battery, the reader up to date. */
    private fun handshake() {
        // Each step expects one framed command and answers with the opcode plus its high bit, for
        // example 0x07 answered by 0x87.
        assertArrayEquals(bytes(0xfe, 0, 0x07, 0xfe, 1), command())
        answer(bytes(0x87) + "REALTRACE RT100 MOBILE 2.1".toByteArray() + bytes(0))
        assertArrayEquals(bytes(0xfe, 0, 0x04, 0xfe, 1), command())
        answer(bytes(0x84, 0, 1))
        assertArrayEquals(bytes(0xfe, 0, 0x0e, 0xfe, 1), command())
        answer(bytes(0x8e, 0, 67))
        waitFor("battery 50")
    }

    @Test
    fun connectReportsMissingOrOffBluetoothAndConnectsABtleReader() {
        shadowOf(adapter).setEnabled(false)
        reader.connectToReader(app, "Readers")
        // With Bluetooth off, connecting is reported first and then a btError with no value.
        assertEquals(listOf("connecting", "btError null"), callbacks.events)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        reader.connectToReader(app, "Readers")
        assertEquals("btError unavailable", callbacks.events.last())
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        shadowOf(adapter).setEnabled(true)
        preferences.setBtPairedDeviceMac("")
        // A random service UUID with an unanswered ping ends the attempt with the service error,
        // then a timeout, and the GATT is closed.
        connectBle(UUID.randomUUID(), null) // a reader without the ffe0 service
        assertEquals(listOf("connectionError bluetoothServiceUnavailable", "connectionError connectionTimeout"), callbacks.events.takeLast(2))
        assertTrue(shadowOf(gatt).isClosed)
        connectBle()
        assertEquals("connected", callbacks.events.last())
        // Finding the reader stops the LE scan.
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
        waitUntil("version request") { shadowOf(gatt).latestWrittenBytes?.contentEquals(bytes(0xfe, 0, 0x07, 0xfe, 1)) == true }
        // An LE connection leaves the stored classic address empty.
        assertEquals("", preferences.btPairedDeviceMac())
    }

    @Test
    fun withoutABtleReaderTheClassicPathIsTakenAfterFifteenSeconds() {
        val paired = device(readerAddress, "V8M", BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(paired))
        // The socket is closed in advance so that the reader's connect on it fails.
        paired.createRfcommSocketToServiceRecord(ReaderInterface.BT_SERVICE_UUID).close() // it refuses
        reader.connectToReader(app, "Readers")
        // With no stored address, an LE scan runs first. The device dialog appears only after the
        // scan ends without a find, and the scan is then stopped.
        assertEquals(1, shadowOf(adapter).leScanCallbacks.size)
        waitUntil("device dialog", 20_000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
        assertEquals("Readers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Picking the bonded device tries the closed socket, which is reported as
        // connectionRefused.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor("connectionError connectionRefused")
    }

    @Test
    fun classicLinkCarriesTheHandshakeAndReportsItsEnd() {
        connectClassic()
        // A successful classic connect keeps its address stored.
        assertEquals(readerAddress, preferences.btPairedDeviceMac())
        handshake()
        assertEquals(listOf("connecting", "connected", "version RT100-M 2.1", "battery 50"), callbacks.events)
        thread { answer(bytes(0x80)) }.join() // the reader's side then goes away
        // After that reply, nothing else is answered, and the link must be reported interrupted
        // within ten seconds.
        waitFor("disconnected connectionInterrupted", 10_000)
    }

    @Test
    fun refusedClassicLinksFallBackToBtleOrAreReported() {
        device(readerAddress, "V8M", BluetoothDevice.BOND_BONDED).let { shadowOf(adapter).setBondedDevices(setOf(it)) }
        preferences.setBtPairedDeviceMac(readerAddress)
        // The stored reader's socket is closed in advance, so the classic connect fails; the
        // reader then clears the stored address and starts an LE scan.
        adapter.getRemoteDevice(readerAddress).createRfcommSocketToServiceRecord(ReaderInterface.BT_SERVICE_UUID).close()
        reader.connectToReader(app, "Readers")
        waitUntil("BTLE fallback") { shadowOf(adapter).leScanCallbacks.isNotEmpty() }
        assertEquals("", preferences.btPairedDeviceMac())
    }

    @Test
    fun outdatedMicroAppIsUpdatedBlockByBlock() {
        connectClassic()
        command()
        answer(bytes(0x87) + "V8M".toByteArray() + bytes(0))
        command()
        // Unlike the 0, 1 reply in the handshake, this micro app reply starts an update.
        answer(bytes(0x84, 0, 0))
        // The image is 100 bytes, so it goes out in blocks of 32, 32, 32 and 4.
        waitFor("startUpdate 100")
        val image = ReaderUpdater::class.java.getResourceAsStream("microapp.bin")!!.readAllBytes()
        for (offset in 0 until 100 step 32) {
            // Each block frame is the prefix, opcode 0x05, the block and the suffix. Each 0x85
            // reply releases the next block.
            assertArrayEquals(bytes(0xfe, 0, 0x03, 0x05) + image.copyOfRange(offset, minOf(offset + 32, 100)) + bytes(0xfe, 1), command())
            answer(bytes(0x85))
        }
        // After the update, the handshake moves on to the battery command.
        assertArrayEquals(bytes(0xfe, 0, 0x0e, 0xfe, 1), command())
        // Progress is bytes sent × 100 / size: 32, 64 and 96, then 100 after the last 4-byte
        // block, followed by success.
        assertEquals(listOf("updateStatus 32", "updateStatus 64", "updateStatus 96", "updateStatus 100", "endUpdate true success"),
            callbacks.events.filter { it.startsWith("update") || it.startsWith("end") })
    }

    @Test
    fun refusalsDuringTheHandshakeMoveItOn() {
        connectClassic()
        command()
        answer(bytes(0x7f))
        // A refused version request still reports a version, with the text Connected.
        waitFor("version Connected")
        command()
        // A refused micro app check still starts an update of the 100-byte image, and a refused
        // first block ends the update as refused.
        answer(bytes(0x7f))
        waitFor("startUpdate 100")
        command()
        answer(bytes(0x7f))
        waitFor("endUpdate false refused")
        // Even after refusals the handshake reaches the battery command, and after that the reader
        // sends a scan.
        assertArrayEquals(bytes(0xfe, 0, 0x0e, 0xfe, 1), command())
        answer(bytes(0x7f))
        // The pause gives the reader time to handle the refused battery reply before the scan is
        // sent.
        Thread.sleep(100)
        reader.scan()
        assertArrayEquals(ReaderInterface.SCAN_DATA, command())
    }

    @Test
    fun scanReportsTheChipThenReadsTheFdxbContact() {
        connectClassic()
        handshake()
        reader.scan()
        assertArrayEquals(ReaderInterface.SCAN_DATA, command())
        answer(bytes(0x88, 1, 0x03, 0xd9, 1, 0, 0, 0, 0))
        // This reply must report type 1 with expectsContact true; a contact read command follows
        // on its own.
        waitFor("scan 985 000000000001 1 null/null true")
        assertArrayEquals(bytes(0xfe, 0, 0x03, 0x10, 0x10, 0x7c, 0xfe, 1), command())
        // The reply 0x10 followed by a 24-byte record yields the same chip again, now with its
        // contact and expectsContact false.
        answer(bytes(0x10) + Contact.encode("555 0100", "Jane Doe"))
        waitFor("scan 985 000000000001 1 Jane Doe/555 0100 false")
        reader.scan()
        command()
        // A reply starting with 0x8f is another scan form; the test expects type 3 and a hex id.
        answer(bytes(0x8f, 3, 0, 0, 0x01, 0x02, 0x03, 0x04, 0xab))
        waitFor("scan 000 AB04030201 3 null/null false")
        reader.scan()
        reader.scan()
        answer(bytes(0x7e))
        // Two scans sent back to back, with a single 0x7e reply, must give exactly two scanFailure
        // events.
        waitUntil("busy reader") { callbacks.events.count { it == "scanFailure" } == 2 }
    }

    @Test
    fun silentReaderFailsTheScanAfterTwentyOneSeconds() {
        connectClassic()
        handshake()
        reader.scan()
        Thread.sleep(20_000)
        // No failure may arrive before 20 seconds, but one must arrive within the next three
        // seconds.
        assertTrue("scanFailure" !in callbacks.events)
        waitFor("scanFailure", 3000)
    }

    @Test
    fun readerStartedScansAreReported() {
        connectClassic()
        handshake()
        // Text messages starting with U arrive unframed: this one turns scan feedback on, and the
        // later one turns it off.
        answer("UV8,SB".toByteArray())
        waitFor("scanFeedback true")
        // A text scan split across two reads, with a pause between them, must give one scan once
        // its CR LF line end arrives. The type field is read as hex 2.
        answer("U0000002,985 000000".toByteArray())
        Thread.sleep(100)
        answer("000001,000\r\n".toByteArray())
        waitFor("scan 985 000000000001 2 null/null false")
        answer("UV8,SE".toByteArray())
        waitFor("scanFeedback false")
    }

    @Test
    fun exportedRecordsAreReportedWithTheirIndex() {
        connectClassic()
        handshake()
        val record = bytes(0xaa) + "0007,U0000002,985 000000000007,0000\n".toByteArray()
        // The 37-byte record is fed as 20 bytes and then 17 bytes, and must still give one export
        // with index 7.
        answer(record.copyOfRange(0, 20))
        Thread.sleep(100)
        answer(record.copyOfRange(20, 37))
        waitFor("export 7 985 000000000007")
        // Two whole records in one read: both are exported and the reader is free again.
        answer(bytes(0xaa) + "0008,U0000002,985 000000000008,0000\n".toByteArray() +
            bytes(0xaa) + "0009,U0000002,985 000000000009,0000\n".toByteArray())
        waitFor("export 8 985 000000000008")
        waitFor("export 9 985 000000000009")
        Thread.sleep(100)
        // Once the exports are handled, a scan goes out with no scanFailure.
        reader.scan()
        assertTrue("scanFailure" !in callbacks.events)
        assertArrayEquals(ReaderInterface.SCAN_DATA, command())
    }

    @Test
    fun contactsAreWrittenAndRefusalsOrBadTextReported() {
        connectClassic()
        handshake()
        val results = CopyOnWriteArrayList<String>()
        reader.writeContact("Jane Doe", "555 0100", { ok, status -> results += "$ok $status" }, "Readers")
        // The body is the 24-byte record, with the cardholder first and then the contact, each
        // space-padded to 12, after opcode 0x11.
        assertArrayEquals(bytes(0xfe, 0, 0x03, 0x11) + "Jane Doe    555 0100    ".toByteArray() + bytes(0xfe, 1), command())
        // 0x91 is 0x11 with the high bit set, the done reply.
        answer(bytes(0x91))
        waitUntil("written") { results.size == 1 }
        reader.writeContact("Jane", "5", { ok, status -> results += "$ok $status" }, "Readers")
        command()
        answer(bytes(0x7f))
        waitUntil("refused") { results.size == 2 }
        // A text longer than 12 characters and a non-ASCII text both fail at once with badData,
        // with no reply needed.
        reader.writeContact("A name far too long", "5", { ok, status -> results += "$ok $status" }, "Readers")
        reader.writeContact("Zoë", "5", { ok, status -> results += "$ok $status" }, "Readers")
        assertEquals(listOf("true success", "false refused", "false badData", "false badData"), results)
    }

    @Test
    fun disconnectAndTheWatchdogEndTheLink() {
        connectBle()
        waitFor("connected")
        // A requested disconnect is reported as interrupted once the posted state change arrives.
        reader.disconnectFromReader()
        waitFor("disconnected connectionInterrupted")
        callbacks.events.clear()
        connectBle()
        // Refusals and the micro app reply move the handshake on while the link stays up.
        answer(bytes(0x7f))
        answer(bytes(0x84, 0, 1))
        answer(bytes(0x7f))
        assertTrue(reader.isConnected)
        // A reader that answers no ping is dropped after the tenth.
        waitFor("disconnected connectionInterrupted", 35_000)
    }

    @Test
    fun deviceDialogConnectsThePickedReaderOrReportsTheDismissal() {
        val paired = device(readerAddress, "V8M", BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(paired))
        // This stored address is not the bonded reader's address, so the dialog is shown.
        preferences.setBtPairedDeviceMac("00:11:22:33:44:00")
        reader.connectToReader(app, "Readers")
        waitUntil("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // Dismissing the dialog without a pick is reported as bluetoothStatusChanged.
        waitFor("disconnected bluetoothStatusChanged")
        ShadowAlertDialog.reset()
        reader.connectToReader(app, "Readers")
        waitUntil("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(adapter.isDiscovering)
        // A discovered device is listed after the bonded one.
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:99", "RT100"))
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("V8M", "RT100"), (0 until dialog.adapter.count).map { dialog.adapter.getItem(it) })
        dialog.clickOnItem(1)
        socket = paired.createRfcommSocketToServiceRecord(ReaderInterface.BT_SERVICE_UUID)
        readFully(shadowOf(socket).outputStreamSink, 4)
        answer(bytes(0x80))
        waitFor("connected")
        // The picked device's address becomes the stored address once it connects.
        assertEquals("00:11:22:33:44:99", preferences.btPairedDeviceMac())
    }

    @Test
    fun recordsAndTypesDecode() {
        // Type text is trimmed and parsed as hex: 000001F gives 0x1f, and text that is not hex
        // gives 0.
        assertEquals(1.toByte(), Transponder.decode_type("0000001"))
        assertEquals(0x1f.toByte(), Transponder.decode_type("000001F"))
        assertEquals(0.toByte(), Transponder.decode_type("UV8,SC0"))
        // FDXB's ordinal is 1, the type code for which the scan test expects a contact read.
        assertEquals(Transponder.Types.FDXB.ordinal, 1)
        val contact = Contact.decode(Contact.encode("555 0100", "Jane Doe"))
        assertEquals(listOf("Jane Doe", "555 0100"), listOf(contact.cardholder, contact.contact))
        // Even empty texts give a full 24-byte record padded with spaces.
        assertEquals(24, Contact.encode("", "").size)
        // Thirteen characters is one over the limit, so encode returns null.
        assertNull(Contact.encode("1234567890123", ""))
        assertEquals("000 C000FF0201", reader.handleReceivedScan(bytes(0x8f, 6, 0, 0x03, 0x01, 0x02, 0xff, 0, 0)).scan.xpdr.id)
        assertEquals("999 000000000000", reader.handleReceivedScan(bytes(0x8f, 1, 0x10, 0, 0, 0, 0, 0, 0)).scan.xpdr.id)
    }
}
