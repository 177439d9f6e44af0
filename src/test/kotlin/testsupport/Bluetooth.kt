/*
 * Plays the host Android side of Bluetooth tests on Robolectric's shadows. It makes remote devices
 * with a chosen name, bond state and a misc device class, sends adapter and device broadcasts, and
 * passes bytes through a shadow socket in both directions. Calls that post work to the main looper
 * idle it before returning, and waitUntil keeps idling while it polls, so receivers and handlers
 * have run by the time a test checks.
 */
package testsupport

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import java.io.InputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The reader's side of a test: the Android host's Bluetooth as Robolectric's shadows give it. */
object Bluetooth {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** Runs the main looper until [cond] holds; the SDKs' threads get 5 s. */
    fun waitUntil(what: String, millis: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            // Idling on each pass lets main-thread work posted by the SDKs' threads run before
            // cond is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            // This is checked after cond, so a cond that first holds at the deadline still passes;
            // a miss throws IllegalStateException naming what.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    fun device(address: String, name: String? = "MARS", bond: Int = BluetoothDevice.BOND_NONE): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        // The parcel holds one int, the major class, and is rewound to position 0 so
        // createFromParcel reads it from the start.
        val parcel = Parcel.obtain().apply { writeInt(BluetoothClass.Device.Major.MISC); setDataPosition(0) }
        shadowOf(device).apply {
            setName(name)
            setBondState(bond)
            setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        }
        return device
    }

    fun broadcast(action: String, device: BluetoothDevice? = null, state: Int? = null) {
        val intent = Intent(action)
        device?.let { intent.putExtra(BluetoothDevice.EXTRA_DEVICE, it) }
        state?.let { intent.putExtra(BluetoothAdapter.EXTRA_STATE, it) }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the app wrote to [socket], once [count] bytes have arrived. */
    fun written(socket: BluetoothSocket, count: Int): ByteArray = readFully(shadowOf(socket).outputStreamSink, count)

    fun readFully(input: InputStream, count: Int): ByteArray {
        val bytes = ByteArray(count)
        var read = 0
        // read may return fewer bytes than asked, so this loops until count bytes are in; end of
        // stream (-1) fails the check instead of spinning forever.
        while (read < count) read += input.read(bytes, read, count - read).also { check(it >= 0) }
        return bytes
    }

    /** The reader answers: [data] reaches the app's input stream. */
    fun reply(socket: BluetoothSocket, data: ByteArray) {
        shadowOf(socket).inputStreamFeeder.apply { write(data); flush() }
    }
}
