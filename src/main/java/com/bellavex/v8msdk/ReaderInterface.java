/*
 * Links an app to a handheld transponder reader over either classic Bluetooth or Bluetooth LE, and
 * turns the reader's byte replies into listener callbacks. connectToReader resets everything, then
 * tries classic Bluetooth when a MAC is stored, otherwise it starts an LE scan; each path can fall
 * back to the other on timeout or failure. Both transports feed incoming bytes into readValue and
 * send through writeValue. Once the reader's first 0x80 reply marks the link up, a chain of
 * requests runs: version, micro app check (with a possible update), then battery, while a watchdog
 * pings every 2.5 s. The shared State field orders all traffic, and it is read and written from
 * Bluetooth callback threads, Timer threads and the LE writer thread.
 */
package com.bellavex.v8msdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * One instance holds every piece of connection state. It is its own LE scan callback and its own
 * classic-link callback, so both transports report back into the same fields.
 */
public class ReaderInterface implements BluetoothAdapter.LeScanCallback, ClassicBluetoothConnection.ClassicBluetoothCallbacks {

    /**
     * The standard Serial Port Profile UUID.
     */
    protected static final UUID BT_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Its first eight hex digits are the same service prefix that onServicesDiscovered matches by
     * string.
     */
    protected static final UUID BTLE_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /**
     * Written by pingReader. A reply that is a lone 0x80 byte is counted back off pingCounter in
     * readData.
     */
    private static byte[] PING_DATA = ConvertToByteArray(new int[]{
            0xfe, 0x00, 0xfe, 0x01
    });

    /**
     * Written by readerInfo in waitingForVersion. A reply led by 0x87 goes to handleVersion; one
     * led by 0x7f means no version is reported.
     */
    private static byte[] VERSION_DATA = ConvertToByteArray(new int[]{
            0xfe, 0x00, 0x07, 0xfe, 0x01
    });

    /**
     * Written by readerInfo in waitingForBattery. A reply led by 0x8E goes to handleBattery.
     */
    private static byte[] BATTERY_DATA = ConvertToByteArray(new int[]{
            0xfe, 0x00, 0x0e, 0xfe, 0x01
    });

    /**
     * Written by scan(), which then waits up to 21 s in waitingForScan.
     */
    static byte[] SCAN_DATA = ConvertToByteArray(new int[]{
            0xfe, 0x00, 0x08, 0x0f, 0xfe, 0x01
    });

    protected static byte[] LAST_DATA = ConvertToByteArray(new int[]{
            0xfe, 0x00, 0x0f, 0xfe, 0x01
    });

    /**
     * The body of the contact-read command. readContact places it between
     * COMMAND_START_PREFIX_DATA and COMMAND_START_SUFFIX_DATA.
     */
    private static byte[] CONTACT_READ_DATA = ConvertToByteArray(new int[]{
            0x10, 0x10, 0x7C
    });

    static byte[] COMMAND_START_PREFIX_DATA = ConvertToByteArray(new int[]{
            0xfe, 0x00, 0x03
    });

    static byte[] COMMAND_START_SUFFIX_DATA = ConvertToByteArray(new int[]{
            0xfe, 0x01
    });

    /**
     * Written by checkMicroApp. A reply led by 0x84 decides in readData whether a micro app update
     * runs.
     */
    private static byte[] CHECK_MICRO_APP_DATA = ConvertToByteArray(new int[]{
            0xfe, 0x00, 0x04, 0xfe, 0x01
    });

    /**
     * The first five bytes of a scan start or end marker. readData compares a 0x55-led buffer
     * against it, then reads byte 5 for 'B' or 'E'.
     */
    private static byte[] START_SCAN_DATA = ConvertToByteArray(new int[] {
            0x55, 0x56, 0x38, 0x2c, 0x53
    });

    /**
     * Narrows each int to its low eight bits, which lets the tables above be written as unsigned
     * hex. For example, 0xfe becomes (byte) -2.
     */
    static byte[] ConvertToByteArray(int[] data) {
        byte [] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) data[i];
        }
        return result;
    }

    /**
     * Returns true when the first length bytes of both arrays match. A length larger than either
     * array returns false instead of throwing, and a length of 0 returns true.
     */
    private static boolean CompareArrays(byte[] data, byte[] array, int length) {
        if (length > Math.min(data.length, array.length)) return false;
        for (int i = 0; i < length; i++) {
            if (data[i] != array[i]) {
               return false;
            }
        }
        return true;
    }

    /**
     * The listener is held through a weak reference, so every call site checks for a live
     * referent; once the listener is collected, events are silently dropped. Calls may arrive on
     * Timer threads and Bluetooth callback threads.
     */
    public interface ReaderInterfaceCallbacks {
        void startUpdate(int size);
        void updateStatus(int progress);
        void endUpdate(boolean success, V8mDeviceUpdateStatus status);
        void connecting();
        void connected();
        void connectionError(V8mConnectionError e);
        void disconnected(V8mDisconnectionCause e);
        void btError(V8mBluetoothError error);
        void version(String v);
        void battery(int level);
        /**
         * When expectsContact is true, a second scan call for the same result follows, either when
         * contact data arrives or when the contact wait ends.
         */
        void scan(ScanResult result, boolean expectsContact);
        /**
         * index is parsed from the first four ASCII bytes after the record's leading byte.
         */
        void export(ScanResult result, int index);
        void scanFeedback(boolean status);
        void scanFailure();
    }

    /**
     * Decides how readValue and readData route incoming bytes. It also decides whether watchdog
     * and scan may send: only idle and pingSent count as free.
     */
    private enum State {
        idle,
        pingSent,
        waitingForVersion,
        waitingForBattery,
        waitingForScan,
        receivingScan,
        receivingExport,
        waitingForContact,
        receivingContact,
        incomingScan,
        checkMicroApp,
        updatingMicroApp,
        writingContact
    }

    /**
     * Weak, so this object never keeps the listener alive.
     */
    private WeakReference<ReaderInterfaceCallbacks> callbacks;
    /**
     * Becomes true only when the reader answers with 0x80 in readValue, not when the Bluetooth
     * link itself comes up.
     */
    private boolean isConnected = false;
    /**
     * True while an LE scan is running. It is checked before every stopLeScan call.
     */
    private boolean isScanning = false;
    private BluetoothAdapter bluetoothAdapter;
    private AppPreferences preferences;
    private WeakReference<Context> context;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic readerCharacteristic;

    private State state = State.idle;
    /**
     * Counts pings sent on an established link minus the lone 0x80 replies received. The watchdog
     * disconnects once this reaches 10.
     */
    private int pingCounter = 0;
    /**
     * Counts watchdog ticks. Every 100th tick requests the battery level instead of pinging.
     */
    private int msgCounter = 0;
    /**
     * Collects reply fragments until a whole message is present. Both null and empty mean nothing
     * is pending: readData takes null as the start of a new message, and resetInterface sets it to
     * empty.
     */
    private byte[] readBuffer = new byte[0];
    /**
     * The last parsed scan. It is kept while a contact is awaited so that the contact can be
     * attached to it.
     */
    private ScanResult currentScan;

    /**
     * The connection-phase timeout (15 s for LE from connectToReader, 10 s after a classic
     * fallback). It is cancelled when the reader first answers.
     */
    private Timer connectionTimer;
    /**
     * Ticks every 2500 ms once a link is open, calling watchdog.
     */
    private Timer watchdogTimer;
    /**
     * A 21 s limit on waiting for a contact reply after readContact.
     */
    private Timer contactTimer;
    /**
     * A 21 s limit on waiting for scan data after scan() or a start-of-scan marker.
     */
    private Timer scanTimer;
    /**
     * Holds one permit. The LE writer takes it before each write and onCharacteristicWrite returns
     * it, so at most one GATT write is outstanding at a time.
     */
    private Semaphore btLeCharacteristicSemaphore;
    /**
     * Holds chunks of up to 20 bytes queued by writeValue for the LE writer thread.
     */
    private BlockingQueue<CharacteristicWriteData> btLeCharacteristicWriteQueue;
    private Thread btLeCharacteristicWriter;

    /**
     * Non-null while a classic attempt or link exists. It is set back to null on failure and on
     * disconnect, which stops writeValue and readerInfo from using it.
     */
    private ClassicBluetoothConnection classicBluetoothConnection;

    /**
     * The version string as reported to the listener, with one long model name shortened.
     */
    protected String version;
    /**
     * The battery level as a percentage from 0 to 100, computed in handleBattery.
     */
    int batteryLevel;

    public ReaderInterface() {
        Log.w("V8MDSK", "READER INTERFACE CREATION (more than one occurrence of this message during app lifespan should be investigated.)");
    }

    @Override
    public void classicBtInitFailed(String s) {
        if (callbacks != null && callbacks.get() != null) {
            callbacks.get().connectionError(V8mConnectionError.connectionRefused);
        }
        classicBluetoothConnection = null;
    }

    @Override
    public void classicBtWriteError(String s) {

    }

    @Override
    public void classicBtConnectionFailed(String s) {
        // With a stored MAC, the MAC is cleared first, so a later connectToReader starts with LE,
        // and an LE scan begins with a 10 s limit. With no MAC, or no preferences, the failure is
        // reported as refused.
        if (preferences != null && !preferences.btPairedDeviceMac().equals("")) {
            preferences.setBtPairedDeviceMac("");
            startLeConnection();
            Log.i("V8MDSK", "Classic BT connection failed, falling back to BTLE");
            connectionTimer = new Timer();
            // After 10 s, this stops any running scan. If the reader never answered, it records
            // the LE failure, tears down GATT and reports a timeout. The state returns to idle
            // either way.
            connectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isScanning) {
                        bluetoothAdapter.stopLeScan(ReaderInterface.this);
                    }
                    if (!isConnected) {
                        if (preferences != null) {
                            preferences.setBtLeScanSucceeded(false);
                        }
                        if (bluetoothGatt != null) {
                            bluetoothGatt.disconnect();
                            bluetoothGatt.close();
                            bluetoothGatt = null;
                        }
                        readerCharacteristic = null;
                        if (callbacks != null && callbacks.get() != null) {
                            callbacks.get().connectionError(V8mConnectionError.connectionTimeout);
                        }
                    }
                    setState(State.idle);
                }
            }, 10000);
        } else {
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().connectionError(V8mConnectionError.connectionRefused);
            }
        }
        classicBluetoothConnection = null;
    }

    @Override
    public void classicBtConnected() {
        // isConnected stays false here. The watchdog's first tick runs at once, and pingReader
        // sends an uncounted ping on a link that is not yet confirmed. The reader's 0x80 reply
        // then completes the handshake in readValue.
        msgCounter = 0;
        readBuffer = null;
        setState(State.idle);
        watchdogTimer = new Timer();
        watchdogTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                watchdog();
            }
        }, 0, 2500);
    }

    @Override
    public void classicBtDisconnected(String s) {
        // Separates a drop after the reader had answered from a link that never got its first
        // 0x80. The latter is reported as refused.
        if (isConnected) {
            isConnected = false;
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().disconnected(V8mDisconnectionCause.connectionInterrupted);
            }
        } else {
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().connectionError(V8mConnectionError.connectionRefused);
            }
        }
        classicBluetoothConnection = null;
        // Stopping the watchdog stops pings to a link that is gone.
        if (watchdogTimer != null) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }
    }

    @Override
    public void onClassicBtRead(byte[] data) {
        // Classic data takes the same path as LE notifications.
        readValue(data);
    }

    public void setCallbacks(ReaderInterfaceCallbacks cb) {
        callbacks = new WeakReference<>(cb);
    }

    /**
     * Returns every field to its starting point without calling the listener. Timers are cancelled
     * first so none fires partway through the teardown. isScanning is read before it is cleared,
     * so a running LE scan is stopped. The write queue is emptied so stale chunks are not sent on
     * the next link.
     */
    private void resetInterface() {
        if (watchdogTimer != null) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;
        }
        if (contactTimer != null) {
            contactTimer.cancel();
            contactTimer = null;
        }
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        if (isScanning) {
            bluetoothAdapter.stopLeScan(this);
        }
        isScanning = false;
        isConnected = false;
        state = State.idle;
        msgCounter = 0;
        pingCounter = 0;
        readBuffer = new byte[0];
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        readerCharacteristic = null;
        if (classicBluetoothConnection != null) {
            if (classicBluetoothConnection.isConnected()) {
                classicBluetoothConnection.close();
            }
            classicBluetoothConnection = null;
        }
        if (btLeCharacteristicWriteQueue != null && !btLeCharacteristicWriteQueue.isEmpty()) {
            btLeCharacteristicWriteQueue.clear();
        }
        currentScan = null;
        readerUpdater = null;
        contactUpdater = null;
    }

    /**
     * Returns true only when an LE scan was started. An early classic attempt and every error
     * return false, so connectToReader arms its LE timeout only for the LE path. A disabled
     * adapter is reported as btError(null).
     */
    private boolean startBluetoothInterface(Context ctx, String title) {
        if (isConnected) {
            return false;
        }
        context = new WeakReference<>(ctx);

        preferences = new AppPreferences(ctx);

        final BluetoothManager bluetoothManager =
                (BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().btError(V8mBluetoothError.unavailable);
            }
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().btError(V8mBluetoothError.unavailable);
            }
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().btError(null);
            }
            return false;
        }

        if (preferences != null) {
            // Paired device considerations
            if (!preferences.btPairedDeviceMac().equals("")) {
                initiateClassicBtConnection(title);
                return false;
            }
            // Fall through to BTLE connection
        }

        // BTLE connection
        startLeConnection();
        return true;
    }

    /**
     * Builds a new writer thread and semaphore before scanning. Any previous writer is interrupted
     * and its semaphore released, and leftover chunks are cleared or a new queue is created.
     */
    private void startLeConnection() {
        Log.i("V8MDSK", "Starting BTLE connection");
        if (btLeCharacteristicSemaphore != null) {
            btLeCharacteristicSemaphore.release();
            btLeCharacteristicSemaphore = null;
        }
        if (btLeCharacteristicWriter != null) {
            btLeCharacteristicWriter.interrupt();
            btLeCharacteristicWriter = null;
        }
        if (btLeCharacteristicWriteQueue != null) {
            btLeCharacteristicWriteQueue.clear();
        } else {
            btLeCharacteristicWriteQueue = new LinkedBlockingQueue<>();
        }
        btLeCharacteristicSemaphore = new Semaphore(1);
        // The loop takes the permit before the chunk, so a chunk is not pulled from the queue
        // until the previous write has completed. If the stack refuses a write, the link is
        // dropped and communicationError is reported. If setValue fails, the chunk is logged and
        // skipped. The loop ends only on interruption.
        btLeCharacteristicWriter = new Thread(() -> {
            try {
                while (true) {
                    btLeCharacteristicSemaphore.acquire();
                    CharacteristicWriteData data = btLeCharacteristicWriteQueue.take();
                    if (readerCharacteristic.setValue(data.data)) {
                        if (!bluetoothGatt.writeCharacteristic(readerCharacteristic)) {
                            Log.e("V8MDSK", String.format("Error writing %d bytes to reader, disconnecting.", data.data.length));
                            disconnectFromReader();
                            if (callbacks != null && callbacks.get() != null) {
                                callbacks.get().disconnected(V8mDisconnectionCause.communicationError);
                            }
                        }
                    } else {
                        Log.e("V8MDSK", String.format("Could not prepare %d bytes to be sent to reader.", data.data.length));
                    }
                }
            } catch (InterruptedException ignored) {
                Log.i("V8MDSK", "BTLE writer interrupted.");
            }
        });
        btLeCharacteristicWriter.start();
        // isScanning is set before the scan starts, so an onLeScan that arrives at once sees it as
        // true.
        isScanning = true;
        bluetoothAdapter.startLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Unnamed devices are ignored. A device is accepted when its name contains any of the five
        // listed markers. Only the first match while isScanning connects, because the flag is
        // cleared at once. connectGatt is called with autoConnect true.
        String name = device.getName();
        Log.i("V8MDSK", String.format("BTLE device advertised: %s (%s)", name != null ? name : "(unnamed)", device.getAddress()));
        if (name == null) return;
        if (name.contains("CC41-A") || name.contains("REALTRACE") || name.contains("V8-BT4") || name.contains("RT-BT4") || name.contains("RT250-BT4")) {
            Log.i("V8MDSK", String.format("Found BTLE device: %s (address: %s)", name, device.getAddress()));
            if (isScanning) {
                isScanning = false;
                bluetoothAdapter.stopLeScan(this);
                if (context != null && context.get() != null) {
                    bluetoothGatt = device.connectGatt(context.get(), true, gattCallbacks);
                } else {
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().connectionError(V8mConnectionError.invalidContext);
                    }
                    resetInterface();
                }
            }
        }
    }

    private BluetoothGattCallback gattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // The report depends on isConnected: an interrupted link if the reader had answered,
            // otherwise a connection timeout. A full reset follows, so an LE disconnectFromReader
            // ends here.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (isConnected) {
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().disconnected(V8mDisconnectionCause.connectionInterrupted);
                    }
                } else {
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().connectionError(V8mConnectionError.connectionTimeout);
                    }
                }
                resetInterface();
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // we are connected, look up the reader's services
                boolean success = gatt.discoverServices();
                if (!success) {
                    // The gatt.disconnect() call is expected to come back through the
                    // STATE_DISCONNECTED branch, which resets the interface.
                    gatt.disconnect();
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().connectionError(V8mConnectionError.bluetoothServicesDiscoveryFailed);
                    }
                }
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    // Services and characteristics are matched on the first eight hex digits of
                    // the lower-cased UUID string. The first ffe0 service decides the outcome: if
                    // it has no ffe1 characteristic, characteristicUnavailable is reported even
                    // though a later service might have one.
                    if (service.getUuid().toString().toLowerCase().substring(0, 8).equals("0000ffe0")) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (characteristic.getUuid().toString().toLowerCase().substring(0, 8).equals("0000ffe1")) {
                                bluetoothGatt = gatt;
                                readerCharacteristic = characteristic;
                                // Enables local notification delivery, so the reader's data
                                // arrives through onCharacteristicChanged.
                                gatt.setCharacteristicNotification(characteristic, true);

                                // The watchdog's first tick runs at once, and its uncounted ping
                                // starts the LE handshake. The reader's 0x80 reply then sets
                                // isConnected in readValue.
                                watchdogTimer = new Timer();
                                watchdogTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        watchdog();
                                    }
                                }, 0, 2500);

                                Log.i("V8MDSK", String.format("BTLE channel with %s (%s) open.", gatt.getDevice().getName(), gatt.getDevice().getAddress()));
                                return;
                            }
                        }
                        if (callbacks != null && callbacks.get() != null) {
                            callbacks.get().connectionError(V8mConnectionError.bluetoothCharacteristicUnavailable);
                        }
                        gatt.disconnect();
                        return;
                    }
                }
                if (callbacks != null && callbacks.get() != null) {
                    callbacks.get().connectionError(V8mConnectionError.bluetoothServiceUnavailable);
                }
                gatt.disconnect();
            } else {
                if (callbacks != null && callbacks.get() != null) {
                    callbacks.get().connectionError(V8mConnectionError.bluetoothServicesDiscoveryFailed);
                }
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Returning the permit lets the writer thread send the next queued chunk. The write
            // status is not checked.
            if (btLeCharacteristicSemaphore != null) {
                btLeCharacteristicSemaphore.release();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications go into the same readValue path as classic data.
            byte[] data = characteristic.getValue();
            readValue(data);
        }
    };

    /**
     * Looks for a bonded device whose upper-cased address equals the stored MAC. The stored value
     * is compared as it is, so it only matches if it is upper case. When called from the LE
     * timeout, the MAC may be empty; no device then matches and the selection dialog is shown. If
     * the listener or context is gone, nothing happens.
     */
    private void initiateClassicBtConnection(String title) {
        Log.i("V8MDSK", "Starting Classic BT connection");

        BluetoothDevice foundDevice = null;

        // Do we have records of a paired V8M device?
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // There are paired devices?
        String v8mMac = null;
        if (preferences != null) {
            v8mMac = preferences.btPairedDeviceMac();
        }
        if (pairedDevices.size() > 0 && v8mMac != null) {
            for (BluetoothDevice device : pairedDevices) {
                String deviceHardwareAddress = device.getAddress(); // MAC address
                if (deviceHardwareAddress != null && v8mMac.equals(device.getAddress().toUpperCase())) {
                    Log.i("V8MDSK", String.format("Candidate paired device: %s (address: %s)", device.getName(), deviceHardwareAddress));
                    foundDevice = device;
                    break;
                }
            }
        }

        if (foundDevice != null) {
            startClassicBtConnection(foundDevice);
        } else {
            // Ask the user which device we should connect to
            if (callbacks != null && callbacks.get() != null) {
                if (context != null && context.get() != null) {
                    Context ctx = context.get();
                    // The dialog is built on the main looper because this method can run on a
                    // Timer thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        new DeviceListDialog(
                                ctx,
                                bluetoothAdapter,
                                title,
                                selectedDevice -> {
                                    Log.i("V8MDSK", String.format("User selected device: %s", selectedDevice.getName()));
                                    // Adapter discovery is cancelled before the classic connection
                                    // is opened.
                                    bluetoothAdapter.cancelDiscovery();
                                    startClassicBtConnection(selectedDevice);
                                },
                                () -> {
                                    // Dialog was dismissed
                                    bluetoothAdapter.cancelDiscovery();
                                    if (callbacks != null && callbacks.get() != null) {
                                        callbacks.get().disconnected(V8mDisconnectionCause.bluetoothStatusChanged);
                                    }
                                    resetInterface();
                                }).show();
                    });
                }
            }
        }
    }

    private void startClassicBtConnection(BluetoothDevice device) {
        // The outcome arrives later through the ClassicBluetoothCallbacks methods on this object.
        classicBluetoothConnection = new ClassicBluetoothConnection(device, this);
        classicBluetoothConnection.connect();
    }

    /**
     * The entry point for every incoming byte block. Before isConnected is set, the only accepted
     * leading byte is 0x80; anything else resets the interface and reports badAnswer. After that,
     * state decides the route: micro app update, contact write, or readData.
     */
    private void readValue(byte[] data) {
        if (data == null || data.length < 1) {
            return;
        }
        if (!isConnected) {
            if ((data[0] & 0xff) == 0x80) {
                Log.i("V8MDSK", "Reader Interface: connection established");
                isConnected = true;
                if (preferences != null) {
                    // The classic MAC is saved only when the live link is classic. An LE
                    // connection clears it, so the next connectToReader starts with LE again.
                    if (classicBluetoothConnection != null && classicBluetoothConnection.getDeviceAddress() != null && classicBluetoothConnection.isConnected()) {
                        preferences.setBtPairedDeviceMac(classicBluetoothConnection.getDeviceAddress());
                    } else {
                        preferences.setBtPairedDeviceMac("");
                    }
                }
                // Passing through idle logs the transition. The state then moves to
                // waitingForVersion, so readerInfo sends VERSION_DATA and starts the version,
                // micro app, battery sequence.
                setState(State.idle);
                pingCounter = 0;
                msgCounter = 0;
                if (connectionTimer != null) {
                    connectionTimer.cancel();
                    connectionTimer = null;
                }
                if (callbacks != null && callbacks.get() != null) {
                    callbacks.get().connected();
                }
                setState(State.waitingForVersion);
                readerInfo();
            } else {
                // Bad answer
                resetInterface();
                if (callbacks != null && callbacks.get() != null) {
                    callbacks.get().connectionError(V8mConnectionError.badAnswer);
                }
            }
        } else if (state == State.updatingMicroApp) {
            updateMicroApp(data);
        } else if (state == State.writingContact) {
            if (contactUpdater != null) {
                contactUpdater.handleMessage(data);
            }
        } else {
            readData(data);
        }
    }

    /**
     * Prefers LE whenever GATT and the characteristic are both set. Data is split into chunks of
     * up to 20 bytes. LE chunks are queued for the writer thread; classic chunks are written at
     * once, in order. Empty data, or no open link, sends nothing and gives no error.
     */
    void writeValue(byte[] data) {
        if (data.length == 0) return;
        boolean isBtLe;
        if (bluetoothGatt != null && readerCharacteristic != null) {
            isBtLe = true;
        } else if (classicBluetoothConnection != null && classicBluetoothConnection.isConnected()) {
            isBtLe = false;
        } else {
            // not ready or compromised
            return;
        }
        // BT writing, we split into 20 bytes chunks
        int chunkSize = 20;
        // Example: for 45 bytes the bound is 45/20+1 = 3, giving chunks of 20, 20 and 5. For 40
        // bytes the bound is also 3, but on the third pass rest is 0 and the loop breaks.
        for (int l = 0; l < (data.length / chunkSize) + 1; l++) {
            int rest = data.length - (l * chunkSize);
            if (rest == 0) break;
            byte[] available = new byte[Math.min(chunkSize, rest)];
            System.arraycopy(data, (l * chunkSize), available, 0, Math.min(chunkSize, rest));
            if (isBtLe) {
                CharacteristicWriteData writeData = new CharacteristicWriteData();
                writeData.data = available;
                btLeCharacteristicWriteQueue.offer(writeData);
            } else {
                classicBluetoothConnection.write(available);
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    private void setState(State newState) {
        // Only transitions into idle are logged, and only when pingSent is on neither side, which
        // keeps the 2.5 s ping cycle out of the log.
        if (newState != State.pingSent && state != State.pingSent) {
            if (newState == State.idle) {
                Log.i("V8MDSK", String.format("State changed to: %s", newState));
            }
        }
        state = newState;
    }

    /**
     * Parses complete messages for the four receiving states. A buffer that is still too short
     * returns unchanged, so the next fragment is appended in readData and parsing is tried again.
     */
    private void handleData() {
        if (state == State.receivingExport) {
            // Export records are 37 bytes each, and the record index is the first four ASCII bytes
            // after the leading byte. Every whole record in the buffer is handled, and a partial
            // leftover waits for the next incoming fragment with the state still receivingExport.
            while (readBuffer != null && readBuffer.length >= 37) {
                // Example: a 74-byte buffer yields two records, and the second pass sees exactly
                // 37 bytes, so the state becomes idle. An 80-byte buffer yields two records and
                // keeps 6 leftover bytes while still in receivingExport.
                byte[] header = new byte[37];
                System.arraycopy(readBuffer, 1, header, 0, 36);
                header[4] = 0; // need this before converting to string
                byte[] xpdrData = new byte[31];
                // Thirty bytes are copied from offset 6 and the last byte is left zero. This meets
                // handleIncomingScan's 31-byte minimum, so the id comes from bytes 9 to 24 of this
                // array.
                System.arraycopy(readBuffer, 6, xpdrData, 0, xpdrData.length - 1);
                currentScan = handleIncomingScan(xpdrData);
                // No contact at this stage, that's a scan without contact.
                if (currentScan != null) {
                    int index = Integer.valueOf(new String(header).substring(0, 4));
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().export(currentScan, index);
                    }
                }
                if (readBuffer.length > 37) {
                    byte[] leftovers = new byte[readBuffer.length - 37];
                    System.arraycopy(readBuffer, 37, leftovers, 0, leftovers.length);
                    readBuffer = leftovers;
                } else {
                    setState(State.idle);
                    readBuffer = null;
                }
            }
        } else if (state == State.receivingScan || state == State.incomingScan) {
            // A binary scan (receivingScan) needs a leading byte plus 8 data bytes. The ASCII form
            // (incomingScan) needs 31 bytes.
            if (state == State.receivingScan) {
                if (readBuffer.length < 9) {
                    return;
                }
                currentScan = handleReceivedScan();
                readBuffer = null;
            } else {
                if (readBuffer.length < 31) {
                    return;
                }
                currentScan = handleIncomingScan(null);
                readBuffer = null;
            }
            // Any parsed scan ends the 21 s scan wait, whether or not it succeeded.
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            if (currentScan != null && currentScan.scan != null && currentScan.scan.xpdr != null) {
                // Need contact?
                if (currentScan.scan.xpdr.type == Transponder.Types.FDXB.ordinal()) {
                    setState(State.waitingForContact);
                    readBuffer = null;
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().scan(currentScan, true);
                    }
                    readContact();
                } else {
                    setState(State.idle);
                    readBuffer = null;
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().scan(currentScan, false);
                    }
                }
            } else {
                // A result without a transponder means the bytes could not be parsed as a scan,
                // and this is reported as scanFailure.
                setState(State.idle);
                readBuffer = null;
                if (callbacks != null && callbacks.get() != null) {
                    callbacks.get().scanFailure();
                }
            }
        } else if (state == State.receivingContact) {
            // Contact replies need at least 25 bytes. Shorter buffers wait in receivingContact for
            // more fragments.
            if (readBuffer.length >= 25) {
                currentScan.contact = handleContact();
                readBuffer = null;
                setState(State.idle);
                if (callbacks != null && callbacks.get() != null) {
                    callbacks.get().scan(currentScan, false);
                }
            }
        }
    }

    /**
     * Appends the fragment and dispatches on the first byte of the whole buffer, not of the
     * fragment, so later fragments of a message keep the first fragment's meaning. After the
     * switch, only the receiving states with more than one byte go on to handleData. Other states
     * drop the buffer, except waitingForVersion and checkMicroApp, where a reply may still be
     * arriving.
     */
    private void readData(byte[] data) {
        // Logs only the first fragment of a new message, and skips 0x80 ping replies.
        if (readBuffer == null && (data[0] & 0xff) != 0x80) {
            Log.i("V8MDSK", String.format("Incoming %d byte(s) starting with 0x%02x (state: %s)", data.length, data[0], state));
        }
        if (readBuffer != null) {
            byte[] newBuf = Arrays.copyOf(readBuffer, readBuffer.length + data.length);
            System.arraycopy(data, 0, newBuf, readBuffer.length, data.length);
            readBuffer = newBuf;
            Log.i("V8MDSK", String.format("Received next block of data. New size = %d. State = %s", newBuf.length, state));
        } else {
            readBuffer = data;
        }
        switch (readBuffer[0] & 0xff) {
            case 0x80: {
                if (state == State.pingSent) {
                    setState(State.idle);
                }
                // A lone 0x80 answers a ping. A longer buffer that starts with 0x80 is kept.
                if (readBuffer.length == 1) {
                    pingCounter--;
                    readBuffer = null;
                }
                break;
            }
            case 0x7e: {
                // A 0x7e ends a scan wait with scanFailure, or ends a contact wait by delivering
                // the scan without a contact. The state becomes idle in every case.
                if (state == State.waitingForScan) {
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().scanFailure();
                    }
                } else if (state == State.waitingForContact) {
                    if (contactTimer != null) {
                        contactTimer.cancel();
                        contactTimer = null;
                    }
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().scan(currentScan, false);
                    }
                }
                setState(State.idle);
                break;
            }
            case 0x8f: {
                // 0x8f moves to receivingScan from any state, while 0x88 does so only from
                // waitingForScan.
                setState(State.receivingScan);
                break;
            }
            case 0x8E: {
                // The version and battery handlers clear the buffer themselves, and only once the
                // reply is complete.
                handleBattery();
                break;
            }
            case 0x87: {
                handleVersion();
                break;
            }
            case 0x88: {
                if (state == State.waitingForScan) {
                    setState(State.receivingScan);
                }
                break;
            }
            case 0x7f: {
                // What 0x7f does depends on state. In checkMicroApp it starts an update. In
                // waitingForVersion it reports "Connected" as the version and moves on to the
                // micro app check. In waitingForBattery it simply returns to idle.
                if (state == State.checkMicroApp) {
                    updateMicroApp(data);
                } else if (state == State.waitingForVersion) {
                    // Reader does not report its version
                    Log.w("V8MDSK", "This reader does not report version.");
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().version("Connected");
                    }
                    readBuffer = null;
                    checkMicroApp();
                } else if (state == State.waitingForBattery) {
                    Log.w("V8MDSK", "This reader does not report battery level.");
                    readBuffer = null;
                    setState(State.idle);
                }
                break;
            }
            case 0x84: {
                // check micro app
                if (readBuffer.length >= 3) {
                    // When bytes 1 and 2 are 0 and 1, the update is skipped and the battery
                    // request follows. Any other pair starts updateMicroApp. A reply shorter than
                    // 3 bytes is kept in checkMicroApp, and the next fragment is dispatched on
                    // 0x84 again.
                    if (readBuffer[1] != 0 || readBuffer[2] != 1) {
                        updateMicroApp(data);
                    } else {
                        setState(State.waitingForBattery);
                        readerInfo();
                    }
                } else {
                    Log.w("V8MDSK", String.format("Received Micro App check response while in %s state", state));
                }
                break;
            }
            case 0xaa: {
                // 0xaa starts export records, and 0x10 starts a contact reply. handleData parses
                // both after the switch.
                setState(State.receivingExport);
                break;
            }
            case 0x10: {
                setState(State.receivingContact);
                break;
            }
            case 0x55: {
                // Check for Start / End of scan to know whether we expect a contact or not
                if (readBuffer.length >= 6 && CompareArrays(readBuffer, START_SCAN_DATA, START_SCAN_DATA.length)) {
                    // A 'B' marker arms a new 21 s scan timer, replacing any earlier one, and
                    // reports scanFeedback(true).
                    if (readBuffer[5] == 66) { // 'B'
                        setState(State.waitingForScan);
                        if (scanTimer != null) {
                            scanTimer.cancel();
                            scanTimer = null;
                        }
                        scanTimer = new Timer();
                        scanTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (state == State.waitingForScan) {
                                    setState(State.idle);
                                    if (callbacks != null && callbacks.get() != null) {
                                        callbacks.get().scanFailure();
                                    }
                                }
                                scanTimer = null;
                            }
                        }, 21000);
                        if (callbacks != null && callbacks.get() != null) {
                            callbacks.get().scanFeedback(true);
                        }
                    } else if (readBuffer[5] == 69) { // 'E'
                        // If a Contact reading is in progress, we ignore this
                        if (state != State.waitingForContact) {
                            setState(State.idle);
                            if (callbacks != null && callbacks.get() != null) {
                                callbacks.get().scanFeedback(false);
                            }
                        }
                    }
                    readBuffer = null;
                } else {
                    // Not a start / end of scan marker: the scan data itself
                    setState(State.incomingScan);
                }
                break;
            }
            default: {
                // An unknown leading byte drops the whole buffer.
                Log.i("V8MDSK", String.format("Unexpected data received when %s : 0x%02X", state, data[0]));
                readBuffer = null;
            }
        }
        // Should we continue?
        if (readBuffer == null || readBuffer.length <= 1) {
            return;
        }
        if (state != State.receivingExport && state != State.receivingScan && state != State.incomingScan && state != State.receivingContact) {
            if (state != State.waitingForVersion && state != State.checkMicroApp) {
                readBuffer = null;
            }
            return;
        }
        handleData();
    }

    /**
     * Works in two modes. With an updater already running, each message is forwarded to it, and
     * its completion reports endUpdate and then requests the battery level. Without one, an
     * updater is created and started, and a failure to start is reported as initializationError.
     * Every route out ends with the battery request, so the connect sequence always finishes.
     */
    private void updateMicroApp(byte[] data) {
        if (readerUpdater != null) {
            readerUpdater.handleMessage(data, (success, status) -> {
                if (callbacks != null && callbacks.get() != null) {
                    callbacks.get().endUpdate(success, status);
                }
                readerUpdater = null;
                readBuffer = null;
                setState(State.waitingForBattery);
                readerInfo();
            });
        } else {
            if (callbacks != null && callbacks.get() != null && context != null && context.get() != null) {
                readerUpdater = new ReaderUpdater(context.get(), ReaderInterface.this);
                setState(State.updatingMicroApp);
                if (!readerUpdater.startUpdate(callbacks)) {
                    callbacks.get().endUpdate(false, V8mDeviceUpdateStatus.initializationError);
                    readerUpdater = null;
                    readBuffer = null;
                    setState(State.waitingForBattery);
                    readerInfo();
                }
            } else {
                Log.w("V8MDSK", "Cannot check for micro app version, callbacks are null");
                readerUpdater = null;
                readBuffer = null;
                setState(State.waitingForBattery);
                readerInfo();
            }
        }
    }

    /**
     * One LE chunk, waiting in the write queue.
     */
    private static class CharacteristicWriteData {
        protected byte[] data;
    }

    // Parses a scan from the given bytes, or from the read buffer when none are given
    private ScanResult handleIncomingScan(byte[] data) {
        ScanResult scanResult;
        if (data == null) {
            data = readBuffer;
        }
        // Bytes 1 to 7 hold the type in ASCII form, decoded by Transponder.decode_type. Byte 8 is
        // skipped, and the id runs from byte 9 up to six bytes before the end. A shorter input
        // yields a ScanResult with no scan, which handleData reports as scanFailure.
        if (data != null && data.length >= 31) {
            String typeHex = new String(Arrays.copyOfRange(data, 1, 8));
            byte type = Transponder.decode_type(typeHex);
            String id = new String(Arrays.copyOfRange(data, 9, data.length - 6));
            Scan scan = new Scan();
            Transponder xpdr = new Transponder();
            xpdr.id = id;
            xpdr.type = type;
            scan.xpdr = xpdr;
            scanResult = new ScanResult();
            scanResult.scan = scan;
        } else {
            scanResult = new ScanResult();
        }
        return scanResult;
    }

    private ScanResult handleReceivedScan() {
        return handleReceivedScan(readBuffer);
    }

    /**
     * Parses the binary form. Byte 1 is the type, bytes 2 and 3 are a big-endian country code
     * capped at 999, and bytes 4 to 8 are the id with the least significant byte first. Example:
     * country bytes 0x03 0x84 give 900, while 0x04 0x00 give 1024 and are capped to 999. Id bytes
     * 01 00 00 00 00 give "900 000000000001".
     */
    ScanResult handleReceivedScan(byte[] source) {
        if (source == null || source.length < 9) {
            return new ScanResult();
        }
        byte[] data = Arrays.copyOfRange(source,1, 9); int msb = (data[1] & 0xff);
        int lsb = (data[2] & 0xff);
        int country = Math.min(999, (msb << 8) | lsb);
        Scan scan = new Scan();
        Transponder xpdr = new Transponder();
        xpdr.type = data[0];
        // Types 0x03 and 0x06 print the id bytes as hex from data[7] down to data[3] after a "000
        // " prefix. For type 0x06, the first value combines data[2] shifted left by six with
        // data[7].
        if (xpdr.type != 0x03 && xpdr.type != 0x06) {
            long id = 0;
            for (int l=0; l<=4; l++) {
                id = (id << 8) | (data[7 - l] & 0xff);
            }
            xpdr.id = String.format(Locale.getDefault(), "%03d %012d", country, id);
        } else {
            StringBuilder strbld = new StringBuilder(4);
            for (int l=0; l<=4; l++) {
                int value = (xpdr.type == 0x06 && l == 0) ? (((data[2] & 0xff) << 6) | (data[7] & 0xff)) : (data[7 - l] & 0xff);
                strbld.append(String.format("%02X", value));
            }
            xpdr.id = "000 ".concat(strbld.toString());
        }
        scan.xpdr = xpdr;
        ScanResult scanResult = new ScanResult();
        scanResult.scan = scan;
        return scanResult;
    }

    /**
     * Decodes every byte after the leading one and also returns the state to idle.
     */
    private Contact handleContact() {
        if (readBuffer == null || readBuffer.length < 25) {
            return null;
        }
        Contact contact = Contact.decode(Arrays.copyOfRange(readBuffer, 1, readBuffer.length));
        readBuffer = null;
        setState(State.idle);
        return contact;
    }

    /**
     * Waits for a zero byte at the end of the buffer. Until it arrives, the buffer is kept in
     * waitingForVersion and further fragments are appended. The text drops the leading byte and
     * the terminator, and one long model name is replaced by a shorter form.
     */
    private void handleVersion() {
        if (readBuffer != null && readBuffer.length >= 2) {
            if (readBuffer[readBuffer.length - 1] == 0) {
                version = new String(readBuffer, 0, readBuffer.length - 1).substring(1).replace("REALTRACE RT100 MOBILE", "RT100-M");
                if (callbacks != null && callbacks.get() != null) {
                    callbacks.get().version(version);
                }
                readBuffer = null;
                // next step
                checkMicroApp();
            }
        }
    }

    private void handleBattery() {
        if (readBuffer != null && readBuffer.length >= 3) {
            // Byte 2 is scaled so that 134 means 100 percent. Example: 67 gives 50, and 200 gives
            // 149, which is capped to 100.
            batteryLevel = Math.min(100, (int)((readBuffer[2] & 0xff) / 134D * 100D));
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().battery(batteryLevel);
            }
            readBuffer = null;
            setState(State.idle);
        }
    }

    /**
     * At 2.5 s per tick, ten pings with no lone-0x80 reply lead to a disconnect after about 25 s.
     * The battery is requested again about every 250 s.
     */
    private void watchdog() {
        // The watchdog does nothing while a request or reply is in progress. Pings and battery
        // requests never interleave with other traffic. An unanswered ping counts as idle, so the
        // next tick pings again.
        if ((state != State.idle) && (state != State.pingSent)) {
            return;
        }
        if (pingCounter >= 10) {
            disconnectFromReader();
        } else {
            msgCounter++;
            if ((msgCounter % 100) == 0) {
                // request battery level again
                setState(State.waitingForBattery);
                readerInfo();
            } else {
                pingReader();
            }
        }
    }
    
    /**
     * Does nothing if already connected. It notifies connecting, resets, and starts a transport.
     * If LE scanning began, a 15 s timer stops it and, when the reader never answered, tears GATT
     * down and tries classic Bluetooth with the same dialog title.
     */
    public void connectToReader(Context ctx, String title) {
        if (isConnected) {
            return;
        }
        if (callbacks != null && callbacks.get() != null) {
            callbacks.get().connecting();
        }
        resetInterface();
        if (startBluetoothInterface(ctx, title)) {
            connectionTimer = new Timer();
            connectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isScanning) {
                        bluetoothAdapter.stopLeScan(ReaderInterface.this);
                    }
                    if (!isConnected) {
                        if (preferences != null) {
                            preferences.setBtLeScanSucceeded(false);
                        }
                        if (bluetoothGatt != null) {
                            bluetoothGatt.disconnect();
                            bluetoothGatt.close();
                            bluetoothGatt = null;
                        }
                        readerCharacteristic = null;
                        // try the other BT possibility
                        initiateClassicBtConnection(title);
                    }
                    setState(State.idle);
                }
            }, 15000);
        }
    }

    /**
     * On LE, GATT disconnect is followed by onConnectionStateChange, which resets and notifies. On
     * classic, the connection is closed. With no link at all, the connection is only marked down
     * locally, without a callback.
     */
    public void disconnectFromReader() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else if (classicBluetoothConnection != null) {
            classicBluetoothConnection.close();
        } else {
            isConnected = false;
            setState(State.idle);
        }
    }

    /**
     * Sends nothing unless a classic or LE link is open. It picks the request from the current
     * state, and any state other than the two listed sends nothing.
     */
    private void readerInfo() {
        if ((classicBluetoothConnection == null || !classicBluetoothConnection.isConnected()) && (bluetoothGatt == null || readerCharacteristic == null)) {
            return;
        }
        switch (state) {
            case waitingForVersion: {
                writeValue(VERSION_DATA);
                break;
            }
            case waitingForBattery: {
                writeValue(BATTERY_DATA);
                break;
            }
        }
    }

    private void checkMicroApp() {
        // The state is set before the write so that the reply led by 0x84 or 0x7f is read in
        // checkMicroApp.
        setState(State.checkMicroApp);
        writeValue(CHECK_MICRO_APP_DATA);
    }

    /**
     * Pings sent before the handshake are not counted, so the disconnect limit applies only to a
     * confirmed link.
     */
    private void pingReader() {
        // Only pings sent on an established, idle link are counted toward the disconnect limit.
        // A ping still unanswered leaves the link idle for this purpose.
        if (isConnected) {
            if ((state == State.idle) || (state == State.pingSent)) {
                writeValue(PING_DATA);
                pingCounter++;
                setState(State.pingSent);
            }
        } else {
            writeValue(PING_DATA);
        }
    }

    /**
     * Refuses with scanFailure unless the link is free. Otherwise it sends the scan request and
     * arms a 21 s timer, which returns to idle and reports scanFailure if no reply has moved the
     * state on.
     */
    public void scan() {
        if ((state != State.idle) && (state != State.pingSent)) {
            if (callbacks != null && callbacks.get() != null) {
                callbacks.get().scanFailure();
            }
            return;
        }
        setState(State.waitingForScan);
        writeValue(SCAN_DATA);
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (state == State.waitingForScan) {
                    setState(State.idle);
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().scanFailure();
                    }
                }
                scanTimer = null;
            }
        }, 21000);
   }

    private void readContact() {
        // Builds an 8-byte command (3 + 3 + 2) and arms a 21 s timer. If the state is still
        // waitingForContact when it fires, the scan is delivered without a contact.
        final byte[] writeArray = new byte[COMMAND_START_PREFIX_DATA.length + CONTACT_READ_DATA.length + COMMAND_START_SUFFIX_DATA.length];
        System.arraycopy(COMMAND_START_PREFIX_DATA, 0, writeArray, 0, COMMAND_START_PREFIX_DATA.length);
        System.arraycopy(CONTACT_READ_DATA, 0, writeArray, COMMAND_START_PREFIX_DATA.length, CONTACT_READ_DATA.length);
        System.arraycopy(COMMAND_START_SUFFIX_DATA, 0, writeArray, COMMAND_START_PREFIX_DATA.length + CONTACT_READ_DATA.length, COMMAND_START_SUFFIX_DATA.length);
        writeValue(writeArray);
        if (contactTimer != null) {
            contactTimer.cancel();
            contactTimer = null;
        }
        contactTimer = new Timer();
        contactTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (state == State.waitingForContact) {
                    setState(State.idle);
                    if (callbacks != null && callbacks.get() != null) {
                        callbacks.get().scan(currentScan, false);
                    }
                }
                contactTimer = null;
            }
        }, 21000);
    }

    /**
     * Non-null only while a contact write runs. readValue routes all incoming data to it during
     * writingContact.
     */
    private ContactUpdater contactUpdater;

    public void writeContact(String cardholder, String contact, ContactUpdater.UpdaterCompletionHandler handler, String title) {
        // Contact.encode takes the contact first and the cardholder second, with null replaced by
        // an empty string. A null encoding reports badData and leaves the state unchanged.
        // Otherwise the state becomes writingContact until the updater's completion returns it to
        // idle.
        byte[] data = Contact.encode(contact != null ? contact : "", cardholder != null ? cardholder : "");
        if (data == null) {
            if (handler != null) {
                handler.execute(false, V8mContactStatus.badData);
            }
            return;
        }
        setState(State.writingContact);
        contactUpdater = new ContactUpdater(data);
        contactUpdater.startUpdate((success, status) -> {
            if (handler != null) {
                handler.execute(success, status);
            }
            contactUpdater = null;
            setState(State.idle);
        }, this, title);
    }

    /**
     * Non-null only while a micro app update runs. It is created in updateMicroApp and dropped on
     * completion or by resetInterface.
     */
    private ReaderUpdater readerUpdater;

}
