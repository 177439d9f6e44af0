/*
 * Runs a blocking read loop over a connected Bluetooth socket, joining incoming ASCII chunks into
 * text and passing it to a callback once enough has arrived. run() only reads, write() sends on
 * the same socket's output stream, and close() shuts the socket. Closing the socket makes the
 * pending read fail, which ends the loop.
 */
package pt.ley.fei.sdk.threading

import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

@Suppress("ANNOTATION_TARGET_MISMATCH", "DEPRECATION")
class FeiSdkMessagingThread(private val mmSocket: BluetoothSocket, private val messageReceived: (String) -> Unit) : Thread() {
    /**
     * Both streams are fetched once from the socket at construction and reused for every read and
     * write.
     */
    private val mmInStream: InputStream = mmSocket.inputStream
    private val mmOutStream: OutputStream = mmSocket.outputStream
    /**
     * Each read takes at most 1024 bytes, so longer incoming data arrives over several loop
     * passes.
     */
    private var mmBuffer: ByteArray = ByteArray(1024)
    private var isDirty: Boolean = false
    /**
     * Holds text gathered across reads until it is long enough to deliver.
     */
    private var message: String = ""

    companion object {
        const val TAG = "[FEI SDK/MessagingThread]"
    }

    override fun run() {
        // Keep listening to the InputStream until an exception occurs.
        while (true) {
            // reset dirty flag
            isDirty = true

            // Read from the InputStream.
            var numBytes: Int // bytes returned from read()
            try {
                // Blocks until data arrives, and throws once the socket is closed through close(),
                // which ends the loop.
                numBytes = mmInStream.read(mmBuffer)
            } catch (e: IOException) {
                Log.d(TAG, "Input stream was disconnected", e)
                break
            }

            try {
                Log.e(TAG, "read: BEFORE Message: $message")
                val incomingMessage: String = String(mmBuffer, 0, numBytes, Charsets.US_ASCII)
                Log.e(TAG, "read: IncomingMessage: $incomingMessage")
                message += incomingMessage
                Log.e(TAG, "read: Message AFTER sleep: $message")

                if (isDirty) {
                    Log.e(TAG, "read: Message is dirty, sending sleep: $message")
                    // Chunks are joined and handed on only once the total reaches 11 characters.
                    // For example, reads of 6 and then 7 bytes deliver one 13-character string,
                    // and the text then starts empty again.
                    if (message.length >= 11) {
                        messageReceived(message)
                        message = ""
                        isDirty = false
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "read: Error reading Input Stream. " + e.message)
                break
            }
        }
    }

    // Sends data to the remote device.
    fun write(input: String) {
        // Encoded as UTF-8, the Kotlin default, while incoming bytes are decoded as ASCII.
        val bytes = input.toByteArray()

        try {
            mmOutStream.write(bytes)
        } catch (e: IOException) {
            // Failures are only logged, so the caller gets no sign that the data was not sent.
            Log.e(TAG, "write: Error writing to output stream: ${e.message}")
        }
    }

    // Shuts down the connection.
    fun close() {
        try {
            mmSocket.close()
        } catch (e: IOException) {
            Log.e(TAG, "Failed to close socket connection: ${e.message}")
        }
    }
}
