/*
 * Connects an app to microchip scanners and passes readings and connection status to a
 * ScanServiceListener. Classic Bluetooth scanners go through ConnectThread, which opens an RFCOMM
 * socket and retries when an attempt fails, then ConnectedThread, which requests the serial
 * number, splits incoming bytes into lines and posts each reading; BLE scanners are handed to
 * BLEScanService. mHandler turns posted readings into MicrochipScan objects, forwards state
 * changes and reconnects after a lost connection. The threads share mState, the two thread fields,
 * isConnecting and serialNumber with the service, and initializeBluetooth must succeed before
 * devices are listed or connect is called.
 */
package com.melromex.scannersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ScanService extends Thread {
    // Debugging
    private static final String TAG = "ScannerSDK";

    /**
     * Set by initializeBluetooth to the application's package name and sent as the app field of
     * every usage record.
     */
    public static String AppName;

    // Connection states
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    /**
     * DISCONNECTED reports a disconnect the client asked for, while CONNECTION_LOST reports an
     * unexpected read failure, which mHandler answers by calling connect again.
     */
    public static final int STATE_DISCONNECTED = 4;
    public static final int STATE_CONNECTION_LOST = 5;
    /**
     * Set by disconnect before it closes the live socket, so the read failure that follows in
     * ConnectedThread is reported as DISCONNECTED instead of CONNECTION_LOST.
     */
    public static final int STATE_DISCONNECTING = 6;

    public static final String TOAST = "toast";

    public static final String CONNECTION_STATE = "connectionState";

    // Type of messages we send to ourselves
    private static final int SCAN_RECEIVED = 7;
    /**
     * SCAN_RECEIVED messages carry a char[] in obj and its length in arg1; CONNECTION_STATE_CHANGE
     * messages carry one of the STATE_ values in arg1.
     */
    private static final int CONNECTION_STATE_CHANGE = 8;

    /**
     * Last scanner passed to connect; connectionFailed, reconnect and the lost-connection retry in
     * mHandler reconnect to it, and its type goes into usage records.
     */
    private BluetoothScanner mConnectedScanner;

    // Member fields
    private BluetoothAdapter mBluetoothAdapter;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Written by the connect and connected threads as well as by synchronized methods;
     * ConnectedThread keeps reading only while it equals STATE_CONNECTED.
     */
    private int mState;
    private ScanServiceListener delegate;
    private UUID deviceUUID;
    private BLEScanService bleScanService;
    public boolean secureSocket;

    public static final String COM_ALLFLEX_EUROPE_GPRPLUS_110 = "com.allflex-europe.gprplus_110";
    public static final String COM_ALLFLEX_EUROPE_AFX110 = "com.allflex-europe.afx110";
    public static final String COM_ALLFLEX_EUROPE_LPR = "com.allflex-europe.lpr";

    private static ScanService instance = null;
    /**
     * Start of the last connect that passed the throttle, in whole seconds since the epoch; zero
     * lets the first call through.
     */
    private long lastConnectStartTS = 0;
    private String scanner;
    /**
     * Cleared by connect, filled from the scanner's reply to the "serial" command, and sent with
     * each usage record.
     */
    private String serialNumber;
    /**
     * Set when connect proceeds; while set, further connect calls return at once. Cleared by
     * disconnect, connectionLost, notifyClientDisconnected, or an interrupted retry wait.
     */
    private boolean isConnecting = false;

    public boolean isConnected(){
        // Reads only mState, which the classic Bluetooth threads maintain.
        return mState == STATE_CONNECTED;
    }

    /**
     * The first call creates the shared instance with the given listener; later calls replace the
     * listener only when a non-null one is passed, so null keeps the current one.
     */
    public static synchronized ScanService getInstance(ScanServiceListener delegate) {
        if (instance == null) {
            instance = new ScanService(delegate);
        }else{
            if(delegate!=null){
                instance.delegate=delegate;
            }
        }

        return instance;
    }
    /**
     * Constructor.
     *
     * @param delegate The listener that will receive scans and connection status updates
     */
    public ScanService(ScanServiceListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Needs mBluetoothAdapter from initializeBluetooth. Bonded devices are matched on their name
     * prefix, and those without a name or a known UUID list are left out. The two name-only
     * entries appended at the end mean the list always holds at least two elements.
     */
    public List<BluetoothScanner> getCompatiblePairedDevices(){

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        List<BluetoothScanner> scanners = new ArrayList<>();
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                if(deviceName==null){
                    continue;
                }
                String deviceHardwareAddress = device.getAddress();
                // Each matching device overwrites deviceUUID with its first UUID, which is logged.
                if (deviceName.startsWith("GPR+") || deviceName.startsWith("UWSR")) {
                    Log.i("EquiTrace", String.format("Paired device %s %s", deviceName, deviceHardwareAddress));
                    // The device is fetched again by its address; the UUIDs it reports are the
                    // ones ConnectThread later uses to open a socket.
                    BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
                    ParcelUuid[] uuids = mBluetoothDevice.getUuids();
                    if (mBluetoothDevice.getUuids() != null && mBluetoothDevice.getUuids()[0] != null) {
                        deviceUUID = mBluetoothDevice.getUuids()[0].getUuid();
                        for (ParcelUuid uuid : uuids) {
                            Log.i("EquiTrace", String.format("Got UUID %s", uuid.toString()));
                        }
                        Log.i(TAG, String.format("Using UUID %s", this.deviceUUID.toString()));
                        scanners.add(new BluetoothScanner(mBluetoothDevice,COM_ALLFLEX_EUROPE_GPRPLUS_110));
                    }
                }

                if (deviceName.startsWith("AFX110")) {
                    Log.i("EquiTrace", String.format("Paired device %s %s", deviceName, deviceHardwareAddress));
                    BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
                    ParcelUuid[] uuids = mBluetoothDevice.getUuids();
                    // getUuids returns null when the device's service records are not known; such
                    // a device can't be given a socket UUID, so it is not offered.
                    if (uuids == null) {
                        continue;
                    }
                    deviceUUID = mBluetoothDevice.getUuids()[0].getUuid();
                    for (ParcelUuid uuid : uuids) {
                        Log.i("EquiTrace", String.format("Got UUID %s", uuid.toString()));
                    }
                    Log.i(TAG, String.format("Using UUID %s", this.deviceUUID.toString()));
                    scanners.add(new BluetoothScanner(mBluetoothDevice,COM_ALLFLEX_EUROPE_AFX110));
                }

                if (deviceName.startsWith("LPR")) {
                    Log.i("EquiTrace", String.format("Paired device %s %s", deviceName, deviceHardwareAddress));
                    BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
                    ParcelUuid[] uuids = mBluetoothDevice.getUuids();
                    if (uuids == null) {
                        continue;
                    }
                    deviceUUID = mBluetoothDevice.getUuids()[0].getUuid();
                    for (ParcelUuid uuid : uuids) {
                        Log.i("EquiTrace", String.format("Got UUID %s", uuid.toString()));
                    }
                    Log.i(TAG, String.format("Using UUID %s", this.deviceUUID.toString()));
                    scanners.add(new BluetoothScanner(mBluetoothDevice,COM_ALLFLEX_EUROPE_LPR));
                }
            }
        }
        scanners.add(new BluetoothScanner("Equitrace"));
        scanners.add(new BluetoothScanner("Suresense"));
        return scanners;
    }


    /**
     * Cancel any thread currently connecting or running a connection.
     */
    @Override
    public synchronized void start() {
        Log.d(TAG, "start");

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

    }

    /**
     * Returns false when no Bluetooth service or adapter is available or the adapter is off or
     * turning off; an adapter that is on or turning on counts as usable. AppName is set even when
     * false is returned.
     */
    public boolean initializeBluetooth(Context context){
        AppName = context.getApplicationContext().getPackageName();
        BluetoothManager btManager= (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
                mBluetoothAdapter = btManager.getAdapter();
            }else{
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }catch(NullPointerException e){
            return false;

        }
        if(mBluetoothAdapter==null){
            return false;
        }else{
            int state = mBluetoothAdapter.getState();

            if(state==BluetoothAdapter.STATE_OFF || state==BluetoothAdapter.STATE_TURNING_OFF){
                return false;
            }

        }

        return true;
    }

    /**
     * Start connecting to a scanner, by BLE scanning or with a ConnectThread.
     *
     * @param scanner The scanner to connect
     * @param secure Whether to use a secure RFCOMM socket
     */
    public synchronized void connect(BluetoothScanner scanner, boolean secure) {

        Log.e(TAG, "connect to: " + scanner + " - "+scanner.getName()+" - "+scanner.toString());
        this.scanner = scanner.getName();
        this.serialNumber="";
        this.secureSocket = secure;

        // Start the thread to connect with the given device
        this.mConnectedScanner = scanner;
        // Throttle example: a connect at 100 s proceeds, one at 105 s is dropped because 5 < 10
        // and leaves the stamp at 100, and one at 112 s updates the stamp and then still stops if
        // isConnecting is set.
        long thisConnectStartTS = System.currentTimeMillis() / 1000L;
        long differenceInSeconds = thisConnectStartTS - lastConnectStartTS;
        if(differenceInSeconds<10){
            Log.e(TAG, "Abort - lastConnectTS");
            return;
        }
        lastConnectStartTS=thisConnectStartTS;
        if(isConnecting){
            Log.e(TAG, "Abort - isConnecting");
            return;
        }
        isConnecting=true;
        Log.e(TAG, "Connecting now");
        // BLE scanners are found and connected by BLEScanService, which receives this service and
        // the listener; classic scanners get a fresh ConnectThread.
        if(scanner.getScannerType()==BluetoothScanner.ScannerType.BLE) {

            this.bleScanService = new BLEScanService(mBluetoothAdapter, this);
            this.bleScanService.setDelegate(delegate);
            this.bleScanService.scanLeDevice(true);

        }else if(scanner.getScannerType()==BluetoothScanner.ScannerType.BLUETOOTH) {

            // ConnectThread's constructor sets STATE_CONNECTING, so this state marks an attempt
            // that may still be running and whose socket must be closed first.
            if (mState == STATE_CONNECTING) {
                if (mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }
            }

            // Cancel any thread currently running a connection
            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            // Start the thread to connect with the given device
            mConnectThread = new ConnectThread(scanner.getDevice(), secure);
            mConnectThread.start();
        }
    }

    /**
     * Re-reports the current state to the listener without changing it; STATE_NONE and
     * STATE_CONNECTION_LOST report nothing. Only a BLE scanner that is not connected gets a new
     * BLE scan; classic scanners get just the status.
     */
    public synchronized void reconnect(){
        switch (mState) {
            case STATE_CONNECTING:
                delegate.updateStatus(ScanServiceListener.ConnectionStatus.TRYING_TO_CONNECT);
                break;
            case STATE_CONNECTED:
                delegate.updateStatus(ScanServiceListener.ConnectionStatus.CONNECTED);
                break;
            case STATE_DISCONNECTED:
            case STATE_DISCONNECTING:
                delegate.updateStatus(ScanServiceListener.ConnectionStatus.TRYING_TO_CONNECT);
                break;
        }

        if(this.mConnectedScanner!=null && this.mState!=STATE_CONNECTED && this.mConnectedScanner.getScannerType()== BluetoothScanner.ScannerType.BLE){
            this.bleScanService = new BLEScanService(this.mBluetoothAdapter, this);
            this.bleScanService.setDelegate(this.delegate);
            this.bleScanService.scanLeDevice(true);
        }
    }

    /**
     * BLE is stopped first. mState is set to DISCONNECTING before the socket closes, so
     * ConnectedThread reports a requested disconnect. Cancelling the connect attempt marks it
     * terminated, so its failure starts no retry. Clearing isConnecting leaves only the ten-second
     * throttle in front of the next connect.
     */
    public synchronized void disconnect() {
        if (bleScanService != null) {
            bleScanService.disconnect();
        }
        if (mConnectedThread != null) {
            mState = STATE_DISCONNECTING;
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mConnectThread != null) {
            Log.e(TAG, "Connect Thread about to cancel");
            mConnectThread.cancel();
            Log.e(TAG, "Connect Thread cancelled");
            mConnectThread = null;
        }
        this.isConnecting = false;
    }

    /**
     * Post a connection state change to the handler.
     *
     * @param state An integer defining the new connection state
     */
    public synchronized void updateConnectionState(int state) {
        // Posting instead of calling the listener directly means the listener always runs on
        // mHandler's thread.
        mHandler.obtainMessage(CONNECTION_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device, final String socketType) {
        Log.d(TAG, "connected, Socket Type:" + socketType);


        mHandler.obtainMessage(CONNECTION_STATE_CHANGE, ScanService.STATE_CONNECTED, -1).sendToTarget();

        // Cancel the thread that completed the connection
        if (mConnectThread != null) {
            Log.e(TAG, "Connect Thread about to cancel because connected");
            mConnectThread.cancel();
            Log.e(TAG, "Connect Thread cancelled because connected");
            mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();
    }

    /**
     * Indicate that the connection attempt failed and retry after a short pause.
     */
    private void connectionFailed() {
        mState = STATE_NONE;
        Log.e(TAG, "CONNECTION FAILED " + Thread.currentThread().getId());
        try {
            synchronized (this) {
                sleep(500);
                // Normally this is the attempt that just failed, since its run method returns
                // without clearing the field.
                if (mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }

                // Start the thread to connect with the given device
                mConnectThread = new ConnectThread(mConnectedScanner.getDevice(), secureSocket);
                mConnectThread.start();
            }
        } catch (InterruptedException e) {
            // An interrupted pause abandons retrying, so the flag is cleared to let a later
            // connect through.
            isConnecting = false;
        }
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {
        mState = STATE_NONE;
        mHandler.obtainMessage(CONNECTION_STATE_CHANGE, ScanService.STATE_CONNECTION_LOST, -1).sendToTarget();
        isConnecting = false;
    }

    /**
     * Indicate that the connection was disconnected on request, and notify the UI Activity.
     */
    public void notifyClientDisconnected() {
        // mHandler tells the listener that the device disconnected and reports TRYING_TO_CONNECT,
        // but starts no new connect for this state.
        mHandler.obtainMessage(CONNECTION_STATE_CHANGE, ScanService.STATE_DISCONNECTED, -1).sendToTarget();
        this.isConnecting = false;

    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case SCAN_RECEIVED:
                    char[] chars = ((char[]) msg.obj);
                    // Only the first arg1 characters are used, the length the sender packed with
                    // the array.
                    String rawMicrochip = new String(chars, 0, msg.arg1);

                    // Text after the first comma is the alternate microchip; readings of 27 or more
                    // characters are cut to their first 15.
                    String microchip = "";
                    String alternateMicrochip = "";

                    // Example: "123,ABC " gives microchip "123" and alternate "ABC". A comma at
                    // index 0 is not treated as a separator, so the whole text stays the
                    // microchip.
                    int commaPos = rawMicrochip.indexOf(",");
                    if (commaPos > 0){
                        microchip = rawMicrochip.substring(0, commaPos);
                        alternateMicrochip = rawMicrochip.substring(commaPos + 1).trim();
                    } else {
                        microchip = rawMicrochip;
                    }
                    // Readings from ConnectedThread still end in "\r\n" here, and those two
                    // characters count: 25 visible characters plus the line break give 27, so only
                    // the first 15 are kept; MicrochipScan trims the rest.
                    if (microchip.length() >= 27) {
                        microchip = microchip.substring(0, 15);
                    }
                    // Scans built here always get timestamp 0.
                    delegate.didReceiveScan(new MicrochipScan(microchip, alternateMicrochip, 0));
                    break;
                case CONNECTION_STATE_CHANGE:
                    Log.i(TAG, String.format("Connection State change %d", msg.arg1));
                    switch (msg.arg1) {
                        // A requested disconnect is reported later, as DISCONNECTED, once
                        // ConnectedThread sees the socket close; nothing is reported at this step.
                        case STATE_DISCONNECTING:
                            break;
                        case STATE_CONNECTED:
                            delegate.updateStatus(ScanServiceListener.ConnectionStatus.CONNECTED);
                            break;
                        case STATE_CONNECTING:
                            delegate.updateStatus(ScanServiceListener.ConnectionStatus.CONNECTING);
                            break;
                        case STATE_CONNECTION_LOST:
                            //We must have timed out or something - try again.
                            ScanService.this.connect(ScanService.this.mConnectedScanner,ScanService.this.secureSocket);
                            // falls through to report the disconnection
                        case STATE_DISCONNECTED:
                            delegate.notifyDeviceDisconnected();
                            delegate.updateStatus(ScanServiceListener.ConnectionStatus.TRYING_TO_CONNECT);

                            break;
                    }
                    break;
            }
        }
    };

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {
        /**
         * Secure and insecure sockets both use the device's own first UUID. Creating the socket
         * sets mState to CONNECTING. A socket that could not be created fails like a connect.
         */
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private String mSocketType;
        /**
         * Set by cancel or by the first failure in run, so connectionFailed is called at most once
         * for each ConnectThread.
         */
        private boolean terminated = false;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            mSocketType = secure ? "Secure" : "Insecure";

            // Logs the call stack that created this attempt, which tells a connect-started attempt
            // from a retry started by connectionFailed.
            Log.i(TAG, "ConnectThread created here " + Log.getStackTraceString(new Exception()));
            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(
                            device.getUuids()[0].getUuid());
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(
                            device.getUuids()[0].getUuid());
                }
            } catch (IOException e) {
                Log.e(TAG, "Socket Type: " + mSocketType + "create() failed", e);
            }
            mmSocket = tmp;
            mState = STATE_CONNECTING;
        }

        @Override
        public void run() {
            setName("ConnectThread" + mSocketType);

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                Log.i(TAG, "BEGIN mConnectThread connect " + Thread.currentThread().getId());
                if (mmSocket == null) {
                    throw new IOException("Socket Type: " + mSocketType + " was not created");
                }
                // Closing the socket from cancel makes this blocking call throw an IOException,
                // which then takes the failure path below.
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, String.format("Exception trying to connect : %s [%s]", e.getMessage(), Thread.currentThread().getId()));
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                    }
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() " + mSocketType +
                            " socket during connection failure", e2);
                }

                // The lock is on this ConnectThread, not on the service; connectionFailed takes
                // the service lock inside it.
                synchronized (this) {
                    if (!terminated) {
                        Log.e(TAG, "Not terminated - connection Failed.");
                        terminated = true;
                        connectionFailed();
                    }else{
                        Log.e(TAG, "Already terminated - connection Failed.");
                    }

                    return;
                }

            }

            // Reset the ConnectThread because we're done
            synchronized (ScanService.this) {
                // Cleared first because connected cancels any non-null mConnectThread, which would
                // close the socket that just connected.
                mConnectThread = null;
            }

            // Start the connected thread
            connected(mmSocket, mmDevice, mSocketType);
        }

        public void cancel() {
            try {

                // Set before closing so the connect failure that the close causes is not treated
                // as a failure to retry.
                terminated = true;


                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of connect " + mSocketType + " socket failed", e);
            }
        }
    }

    // Points recordUsage at another usage gateway, such as the stand-in under stubs/usage-gateway.
    public static final String USAGE_GATEWAY_PROPERTY = "scannersdk.usageGateway";

    public static void recordUsage(String serialNumber, String scannerType, String appName){
        // nextInt(100000000) returns 0 to 99999999, so the nonce is always 10000000 to 109999999,
        // eight or nine digits.
        String nonce = "nonce=" + (new Random().nextInt(100000000)+10000000);
        String serial = "&serial="+serialNumber;
        String type = "&type=Android";
        String scanner="&scanner="+scannerType;
        String app = "&app="+appName;
        String task = "&task=register";
        String postData = String.format(nonce + serial + type + scanner + app + task);
        UsagePostTask usagePostTask = new UsagePostTask();

        // Perform the operation asynchronously
        usagePostTask.execute(postData);
    }

    /**
     * Sends one form body per execute call and returns the response text, or null when the request
     * fails.
     */
    private static class UsagePostTask extends AsyncTask<String, String, String> {
        /**
         * Returns the lowercase hex HMAC-SHA256 of the whole form body passed in, 64 characters
         * long, keyed with the ASCII bytes of key; any exception gives an empty string.
         */
        private static String getSignature(String nonce) {
            try {
                Charset charset = Charset.forName("US-ASCII");
                Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
                String key = "YOUR_SIGNING_KEY";
                SecretKeySpec keySpec = new SecretKeySpec(charset.encode(key).array(), "HmacSHA256");
                sha256_HMAC.init(keySpec);
                // Strip non-ASCII characters before signing
                String sanitizedNonce = nonce.replaceAll("[^\\x00-\\x7F]", "");
                byte[] hash = sha256_HMAC.doFinal(charset.encode(sanitizedNonce).array());
                StringBuilder sb = new StringBuilder();
                for (byte b : hash) {
                    // Adding 0x100 forces three hex digits and substring(1) keeps the last two:
                    // byte 0x0A gives 266, "10a", "0a"; byte -1 gives 511, "1ff", "ff".
                    sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
                }
                return sb.toString();
            } catch (Exception e) {
                Log.e(TAG, "Exception getting signature");
            }
            return "";
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            String postData;

            String result = null;
            try {
                postData = params[0];

                // The signature goes in the query string and the body carries the signed fields;
                // the system property, when set, replaces the default gateway address.
                URL url = new URL(System.getProperty(USAGE_GATEWAY_PROPERTY, "https://register.usage-gateway.example/gw/registerScanner.php") + "?signature=" + getSignature(postData));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // Two-second limits keep a task from hanging long when the gateway can't be
                // reached.
                urlConnection.setConnectTimeout(2000);
                urlConnection.setReadTimeout(2000);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());

                writer.write(postData);
                writer.flush();
                writer.close();

                InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                final BufferedReader reader = new BufferedReader(inputStreamReader);
                final StringBuilder stringBuilder = new StringBuilder();

                String line;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }

                result = stringBuilder.toString();
                inputStreamReader.close();
                reader.close();
            } catch (IOException e) {
                // Usage registration failures are ignored
            } finally {
                // Runs on success and failure alike, so the connection is released even when
                // writing or reading throws.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }
    }


    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final InputStreamReader inputStreamReader;
        private final BufferedReader bufferedReader;

        // Collects one line across reads; restarted when reads are more than 500 ms apart
        private StringBuffer stringBuffer;
        /**
         * -1 together with the null buffer makes the first read always start a new line.
         */
        private long lastReceiveTimestamp = -1;


        public ConnectedThread(BluetoothSocket socket, String socketType) {
            Log.d(TAG, "create ConnectedThread: " + socketType);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            inputStreamReader = new InputStreamReader(mmInStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            // Setting CONNECTED here, before run starts, keeps the read loop's condition true from
            // its first check.
            mState = STATE_CONNECTED;

        }

        @Override
        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            byte[] buffer = new byte[1024];
            int bytes = -1;

            // Sent once per connection; the scanner's reply is handled by the "serial__" branch
            // below.
            write("serial\r\n".getBytes());

            // Keep listening to the InputStream while connected
            while (mState == STATE_CONNECTED) {
                try {

                    // Blocks until data arrives; -1 at end of stream is turned into an IOException
                    // so it leaves the loop like any other failure.
                    bytes = mmInStream.read(buffer);
                    if (bytes < 0) {
                        throw new IOException("End of stream");
                    }

                    // Example: chunks arriving at 1000 ms and 1300 ms join into one line, but a
                    // chunk at 1900 ms, 600 ms after the last, drops the unfinished text and
                    // starts over.
                    if ( ( (System.currentTimeMillis() - lastReceiveTimestamp) > 500) || (stringBuffer == null) ) {
                        stringBuffer = new StringBuffer();

                    }
                    lastReceiveTimestamp = System.currentTimeMillis();

                    // ISO-8859-1 maps each byte to exactly one char, so a multi-byte sequence
                    // split across reads can't be corrupted.
                    String buffS = new String(buffer, 0, bytes, "ISO-8859-1");

                    stringBuffer.append(buffS);

                    // The echoed command, ending in "\r\n" or "\r\r\n", becomes "serial__", so its
                    // line break doesn't end the line. Example: "serial\r\nAB12\r\n" becomes
                    // "serial__AB12\r\n" and yields serial number "AB12".
                    if (stringBuffer.length() >= 9) {
                        if (stringBuffer.substring(0, 9).compareToIgnoreCase("serial\r\r\n") == 0) {
                            stringBuffer.replace(6, 9, "__");
                        }
                    }
                    if (stringBuffer.length() >= 8) {
                        if (stringBuffer.substring(0, 8).compareToIgnoreCase("serial\r\n") == 0) {
                            stringBuffer.replace(6, 8, "__");
                        }
                    }

                    // The whole buffer counts as one line once "\r\n" appears anywhere in it,
                    // including any text already received after the break.
                    if (stringBuffer.toString().contains("\r\n")) {

                        if (stringBuffer.length() >= 8 && stringBuffer.substring(0, 8).compareToIgnoreCase("serial__") == 0 ) {

                            serialNumber =  stringBuffer.substring(8).trim();
                            Log.i(TAG, String.format("Serial Number is : %s", serialNumber));

                        } else if (stringBuffer.length() >= 2 && stringBuffer.substring(0, 2).compareToIgnoreCase("AT") == 0) {

                            Log.i(TAG, "Ignore AT command");

                        } else {
                            // Remove the first "1000000" sequence from the reading
                            int removeAt = stringBuffer.indexOf("1000000");

                            // Example: "AB1000000CD\r\n" becomes "ABCD\r\n"; only the first
                            // occurrence is removed.
                            if (removeAt >= 0) {
                                stringBuffer = stringBuffer.delete(removeAt, removeAt + 7);
                            }

                            // The posted text still ends in "\r\n"; mHandler splits it and
                            // MicrochipScan trims it.
                            mHandler.obtainMessage(SCAN_RECEIVED, stringBuffer.length(), -1, stringBuffer.toString().toCharArray()).sendToTarget();
                            // serialNumber is empty when the scanner's reply to "serial" hasn't
                            // arrived yet.
                            recordUsage(serialNumber,mConnectedScanner.getType(),AppName);

                        }
                        // empty the buffer now that the string has been sent
                        stringBuffer = new StringBuffer();
                    }

                } catch (IOException e) {
                    Log.e(TAG, "Scanner Disconnected:", e);
                    // disconnect sets DISCONNECTING before closing the socket; any other failure,
                    // including an end of stream from the scanner, counts as a lost connection.
                    if (mState != STATE_DISCONNECTING) {
                        connectionLost();
                    }else{
                        notifyClientDisconnected();

                        // Reset after reporting so the service returns to idle once a requested
                        // disconnect completes.
                        mState = STATE_NONE;
                    }
                    break;
                }
            }
        }


        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer) {

            try {
                mmOutStream.write(buffer);

            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }


        /**
         * Closing the socket makes the blocked read in run throw, which ends the thread through
         * the catch block.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

    }

    /**
     * Feeds text into the same handler path as classic readings, so listeners receive it as a
     * MicrochipScan; no usage record is sent from here.
     */
    public void notifyClientOfScan(String microchip) {
        mHandler.obtainMessage(SCAN_RECEIVED, microchip.length(), -1, microchip.toCharArray()).sendToTarget();
    }
}
