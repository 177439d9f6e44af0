package com.bellavex.v8msdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Sends the reader a new micro app image, one block at a time, each block sent once the reader
 * acknowledged the one before. The image is the Java resource microapp.bin beside this class; the
 * one shipped here is a placeholder, as the real image can't be had.
 */
public class ReaderUpdater {
    private static final int UPDATE_BLOCK = 0x05;
    private static final int UPDATE_BLOCK_DONE = UPDATE_BLOCK | 0x80;
    private static final int REFUSED = 0x7f;
    private static final int BLOCK_SIZE = 32;

    public interface UpdateCompletionHandler {
        void execute(boolean success, V8mDeviceUpdateStatus status);
    }

    private final ReaderInterface reader;
    private WeakReference<ReaderInterface.ReaderInterfaceCallbacks> callbacks;
    private byte[] image;
    private int sent = 0;

    public ReaderUpdater(Context context, ReaderInterface reader) {
        this.reader = reader;
    }

    /** False when the image can't be read; else reports its size and sends the first block. */
    public boolean startUpdate(WeakReference<ReaderInterface.ReaderInterfaceCallbacks> callbacks) {
        this.callbacks = callbacks;
        try (InputStream input = ReaderUpdater.class.getResourceAsStream("microapp.bin")) {
            if (input == null) return false;
            image = input.readAllBytes();
        } catch (IOException e) {
            return false;
        }
        if (image.length == 0) return false;
        ReaderInterface.ReaderInterfaceCallbacks cb = callbacks.get();
        if (cb != null) cb.startUpdate(image.length);
        sendNextBlock();
        return true;
    }

    private void sendNextBlock() {
        int end = Math.min(sent + BLOCK_SIZE, image.length);
        reader.writeValue(ContactUpdater.command(UPDATE_BLOCK, Arrays.copyOfRange(image, sent, end)));
        sent = end;
    }

    public void handleMessage(byte[] reply, UpdateCompletionHandler completion) {
        if (reply.length == 0) return;
        int answer = reply[0] & 0xff;
        if (answer == REFUSED) {
            completion.execute(false, V8mDeviceUpdateStatus.refused);
        } else if (answer == UPDATE_BLOCK_DONE) {
            ReaderInterface.ReaderInterfaceCallbacks cb = callbacks.get();
            if (cb != null) cb.updateStatus(sent * 100 / image.length);
            if (sent < image.length) {
                sendNextBlock();
            } else {
                completion.execute(true, V8mDeviceUpdateStatus.success);
            }
        }
    }
}
