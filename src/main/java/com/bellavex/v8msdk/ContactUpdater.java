/*
 * Sends one contact record to the reader as a framed write command and finishes when the reader's
 * reply byte arrives. startUpdate stores the completion handler before writing. handleMessage acts
 * only on the done code (the opcode with its high bit set) or on the refusal code, and it clears
 * the handler so that the handler runs once. The static command framing is also used by the micro
 * app updater.
 */
package com.bellavex.v8msdk;

/**
 * Writes a contact record to the reader and reports the reader's answer.
 */
public class ContactUpdater {
    private static final int WRITE_CONTACT = 0x11;
    /**
     * The reply to a command is its opcode with the high bit set: 0x11 | 0x80 = 0x91.
     */
    private static final int WRITE_CONTACT_DONE = WRITE_CONTACT | 0x80;
    private static final int REFUSED = 0x7f;

    public interface UpdaterCompletionHandler {
        void execute(boolean success, V8mContactStatus status);
    }

    private final byte[] record;
    private UpdaterCompletionHandler handler;

    public ContactUpdater(byte[] record) {
        this.record = record;
    }

    public void startUpdate(UpdaterCompletionHandler handler, ReaderInterface reader, String title) {
        this.handler = handler;
        reader.writeValue(command(WRITE_CONTACT, record));
    }

    /** A command with a body: the start prefix, the opcode, the body, the suffix. */
    static byte[] command(int opcode, byte[] body) {
        byte[] prefix = ReaderInterface.COMMAND_START_PREFIX_DATA;
        byte[] suffix = ReaderInterface.COMMAND_START_SUFFIX_DATA;
        // The length is prefix + opcode byte + body + suffix. With the 3-byte prefix and 2-byte
        // suffix that the tests expect, a 24-byte record gives 30 bytes.
        byte[] command = new byte[prefix.length + 1 + body.length + suffix.length];
        System.arraycopy(prefix, 0, command, 0, prefix.length);
        command[prefix.length] = (byte) opcode;
        System.arraycopy(body, 0, command, prefix.length + 1, body.length);
        System.arraycopy(suffix, 0, command, prefix.length + 1 + body.length, suffix.length);
        return command;
    }

    public void handleMessage(byte[] data) {
        // Empty replies, and replies that arrive when no write is pending, are ignored. Any other
        // reply code leaves the request waiting.
        if (handler == null || data.length == 0) return;
        int answer = data[0] & 0xff;
        if (answer == WRITE_CONTACT_DONE || answer == REFUSED) {
            // The handler is cleared before it runs, so a repeated reply is dropped and a new
            // write started from inside the handler keeps its own handler.
            UpdaterCompletionHandler done = handler;
            handler = null;
            done.execute(answer == WRITE_CONTACT_DONE, answer == WRITE_CONTACT_DONE ? V8mContactStatus.success : V8mContactStatus.refused);
        }
    }
}
