/*
 * Wraps one byte array for big-endian reads through a DataInputStream, or collects big-endian
 * writes in an in-memory buffer. An instance built from bytes can only read and one built empty
 * can only write, because the other stream stays null. finish() closes and drops both streams,
 * while toByteArray() still returns what was written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// One game packet: read from the bytes the server sent, or written (type id first) to be sent.
public final class DataReader {
    /**
     * Set only by the byte-array constructor; null on a packet being written and after finish().
     */
    private DataInputStream input;
    /**
     * Kept past finish(), so toByteArray() still works after the streams are dropped.
     */
    private ByteArrayOutputStream buffer;
    private DataOutputStream output;

    public DataReader() {
        this.buffer = new ByteArrayOutputStream();
        this.output = new DataOutputStream(this.buffer);
    }

    public DataReader(byte[] data) {
        this.input = new DataInputStream(new ByteArrayInputStream(data));
    }

    public final boolean readBoolean() throws IOException {
        return this.input.readBoolean();
    }

    public final byte readByte() throws IOException {
        return this.input.readByte();
    }

    public final short readShort() throws IOException {
        return this.input.readShort();
    }

    /**
     * Big-endian: the bytes 00 00 01 2C read as 300.
     */
    public final int readInt() throws IOException {
        return this.input.readInt();
    }

    public final long readLong() throws IOException {
        return this.input.readLong();
    }

    /**
     * Reads a two-byte length, then that many bytes of modified UTF-8; throws EOFException if the
     * packet is shorter.
     */
    public final String readString() throws IOException {
        return this.input.readUTF();
    }

    public final byte[] readBytes(int length) throws IOException {
        byte[] data = new byte[length];
        // Throws EOFException if fewer than length bytes remain; a length of 0 gives an empty
        // array.
        this.input.readFully(data);
        return data;
    }

    // the rest of the packet, as one block
    public final byte[] readRemaining() throws IOException {
        // On a byte-array stream, available() is the exact count of unread bytes, so this takes
        // everything left.
        return this.readBytes(this.input.available());
    }

    public final void writeBoolean(boolean value) {
        try {
            // Write errors are printed and swallowed, so the caller never sees them; the value is
            // just missing from the packet.
            this.output.writeBoolean(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void writeByte(int value) {
        try {
            this.output.writeByte(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void writeShort(int value) {
        try {
            this.output.writeShort(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void writeInt(int value) {
        try {
            this.output.writeInt(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void writeLong(long value) {
        try {
            this.output.writeLong(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void writeString(String value) {
        try {
            // Writes a two-byte length first: "ab" becomes 00 02 61 62. Text over 65535 encoded
            // bytes throws, and is skipped here.
            this.output.writeUTF(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final byte[] toByteArray() {
        // A fresh copy of every byte written so far, in write order.
        return this.buffer.toByteArray();
    }

    public final void finish() {
        try {
            if (this.input != null) {
                this.input.close();
            }
            if (this.output != null) {
                this.output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any read or write after this throws NullPointerException.
        this.input = null;
        this.output = null;
    }
}
