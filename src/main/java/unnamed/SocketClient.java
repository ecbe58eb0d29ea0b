/*
 * Sends and receives length-prefixed, scrambled byte frames over a socket. A send while state is 0
 * starts a thread that opens the connection and then starts reader and writer loops; state goes
 * from 0 to 1 while connecting, 2 when connected and 3 after close. The writer drains the outgoing
 * queue about every 100 ms, and the reader verifies, unscrambles and, if flagged, inflates each
 * frame into receivedMessages. I/O failures close the client.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient implements Runnable {
    private SocketConnection connection;
    public DataInputStream input;
    public DataOutputStream output;
    private String address;
    public static int activeCount = 0;
    private Vector outgoing;
    public Vector receivedMessages;
    private byte state;
    public WriterLoop writerThread;
    public ReaderLoop readerThread;
    private Inflater inflater;
    public boolean loginSent;
    /**
     * Both keys start at the same base and go up by one per frame, so each frame's key depends on
     * how many frames came before it in that direction.
     */
    private int sendKey;
    private int receiveKey;

    public SocketClient() {
        this.outgoing = new Vector();
        this.receivedMessages = new Vector();
        this.state = 0;
        this.inflater = new Inflater();
        this.loginSent = false;
        this.sendKey = 6387475;
        this.receiveKey = 6387475;
    }

    /**
     * Setting state back to 0 lets the next send open a fresh connection, including after a close.
     */
    public final void setAddress(final String address) {
        this.address = address;
        this.state = 0;
    }

    public final void run() {
        this.connect();
    }

    public final boolean isClosed() {
        return this.state == 3;
    }

    public final boolean isConnected() {
        return this.state == 2;
    }

    /**
     * Runs on its own thread and resets both keys for the new connection. The loops start before
     * state becomes 2; until then readMessage and flushOutgoing return at once.
     */
    private void connect() {
        try {
            this.state = 1;
            this.sendKey = 6387475;
            this.receiveKey = 6387475;
            this.connection = (SocketConnection)Connector.open(this.address);
            this.input = this.connection.openDataInputStream();
            this.output = this.connection.openDataOutputStream();
            this.readerThread = new ReaderLoop();
            this.writerThread = new WriterLoop();
            this.state = 2;

        } catch (IOException e) {
            this.close(); e.printStackTrace();
            // A failed connect during a pending logon queues one PassportRequest and clears the
            // flag.
            if (GameCanvas.logonPending) {
                CommandQueue.push(new PassportRequest((byte)1));
                GameCanvas.logonPending = false;
            }
        }
    }

    /**
     * Shares its lock with send. Stopping a loop only clears its thread field, and the loop leaves
     * at its next check. Once state is 3, send only queues and does not reconnect.
     */
    public final synchronized void close() {
        if (this.writerThread != null) {
            this.writerThread.stop();
            this.writerThread = null;
        }
        if (this.readerThread != null) {
            this.readerThread.stop();
            this.readerThread = null;
        }
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException ex) {}
            this.input = null;
        }
        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException ex) {}
            this.output = null;
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException ex) {}
            this.connection = null;
        }
        this.state = 3;
    }

    /**
     * Only state 0 starts a connection, and both queues are emptied first. In other states the
     * message just waits in the queue until the writer sees state 2.
     */
    public final synchronized void send(final byte[] o) {
        if (this.state == 0) {
            this.state = 1;
            this.outgoing.removeAllElements();
            this.receivedMessages.removeAllElements();
            new Thread(this).start();
        }
        this.outgoing.addElement(o);
    }

    private void readMessage() throws IOException {
        if (this.state == 2) {
            final short length;
            if ((length = this.input.readShort()) <= 0) {
                return;
            }
            final byte[] raw = new byte[length];
            int n = 0;
            // read may return fewer bytes than asked for, so this loops until the whole frame has
            // arrived.
            while (raw.length - n != 0) {
                n += this.input.read(raw, n, raw.length - n);
            }
            final byte[] body = this.decrypt(raw);
            if (body == null) {
                return;
            }
            // first byte flags a payload that is still deflated
            final boolean encoded = body[0] == 1;
            final byte[] payload = new byte[body.length - 1];
            System.arraycopy(body, 1, payload, 0, payload.length);
            byte[] message;
            if (encoded) {
                message = this.inflater.decode(payload);
            } else {
                message = payload;
            }
            // During the offline intro, frames are still read and checked but then dropped.
            if (!GameCanvas.isOfflineIntro()) {
                this.receivedMessages.addElement(message);
            }
        }
    }

    private void flushOutgoing() throws IOException {
        if (this.state == 2) {
            while (this.outgoing.size() > 0) {
                // On platform code 6, a 13-byte header (byte 1, the subgame id and two zero ints)
                // goes out once before the first frame.
                if (GameCanvas.platformCode == 6) {
                    ++SocketClient.activeCount;
                    if (!this.loginSent) {
                        this.output.writeByte(1);
                        this.output.writeInt(Integer.parseInt(GameCanvas.subgameId));
                        this.output.writeInt(0);
                        this.output.writeInt(0);
                        this.loginSent = true;
                    }
                }
                // During the offline intro the message is removed from the queue without being
                // sent.
                if (!GameCanvas.isOfflineIntro()) {
                    final byte[] frame = this.encrypt((byte[])this.outgoing.elementAt(0));
                    this.output.writeShort(frame.length);
                    this.output.write(frame);
                }
                // Removed only after its write succeeds, so a failed write leaves it queued.
                this.outgoing.removeElementAt(0);
                this.output.flush();
            }
        }
    }

    // Scrambles each byte with a rolling key and prepends a scrambled checksum byte.
    private byte[] encrypt(final byte[] array) {
        if (array == null) {
            return null;
        }
        ++this.sendKey;
        if (this.sendKey == Integer.MAX_VALUE) {
            this.sendKey = 6387475;
        }
        int sum = 0;
        // Only the key's low 8 bits count: the mask is their complement; sendKey % 256 = 20 gives
        // 235, or -21 as a byte.
        final byte key = (byte)(0xFF & ~(this.sendKey % 256));
        // The checksum sums the plain signed bytes before each one is overwritten, and the
        // caller's array is scrambled in place.
        for (int i = 0; i < array.length; ++i) {
            sum += array[i];
            array[i] = encryptByte(array[i], key);
        }
        byte checksum = (byte)(sum % 256 & 0xFF);
        final byte[] framed = new byte[array.length + 1];
        System.arraycopy(array, 0, framed, 1, array.length);
        framed[0] = encryptByte(checksum, key);
        return framed;
    }

    // Reverses encrypt; closes the connection and gives null when the checksum does not match.
    private byte[] decrypt(final byte[] array) {
        if (array == null) {
            return null;
        }
        ++this.receiveKey;
        if (this.receiveKey == Integer.MAX_VALUE) {
            this.receiveKey = 6387475;
        }
        int sum = 0;
        final byte key = (byte)(0xFF & ~(this.receiveKey % 256));
        // Bytes are unscrambled before they are summed, as in encrypt, so both sides compare sums
        // of plain bytes.
        for (int i = 1; i < array.length; ++i) {
            array[i] = decryptByte(array[i], key);
            sum += array[i];
        }
        array[0] = decryptByte(array[0], key);
        byte checksum = (byte)(sum % 256 & 0xFF);
        if (array[0] != checksum) {
            this.close();
            return null;
        }
        final byte[] body = new byte[array.length - 1];
        System.arraycopy(array, 1, body, 0, array.length - 1);
        return body;
    }

    /**
     * Adds the key modulo 256, inverts the bits, then XORs with the key shifted left one bit;
     * decryptByte undoes these steps in reverse order.
     */
    private static byte encryptByte(final byte b, final byte key) {
        final byte inverted = (byte)(0xFF & ~((b & 0xFF) + key % 256 & 0xFF));
        return (byte)(0xFF & (inverted ^ key << 1));
    }

    private static byte decryptByte(final byte b, final byte key) {
        final byte unmasked = (byte)(0xFF & (b ^ key << 1));
        return (byte)(0xFF & ((0xFF & ~unmasked) + 256 - key % 256 & 0xFF));
    }

    public static void doFlush(final SocketClient socketClient) throws IOException {
        socketClient.flushOutgoing();
    }

    public static void readFrom(final SocketClient socketClient) throws IOException {
        socketClient.readMessage();
    }

    /**
     * Calls readMessage in a loop, yielding between calls; once connected, each call blocks on the
     * socket.
     */
    public final class ReaderLoop implements Runnable {
        private Thread t;
        private final SocketClient client;

        ReaderLoop() {
            this.client = SocketClient.this;
            this.t = new Thread(this);
            this.t.start();
        }

        public final void stop() {
            this.t = null;
        }

        public final void run() {
            final Thread currentThread = Thread.currentThread();
            while (true) {
                try {
                    if (currentThread != this.t) {
                        break;
                    }
                    SocketClient.readFrom(this.client);
                    Thread.yield();
                }
                catch (Exception ex) {
                    this.client.close();
                    ex.printStackTrace();
                }
            }
        }
    }

    public final class WriterLoop implements Runnable {
        private Thread t;
        private final SocketClient client;

        WriterLoop() {
            this.client = SocketClient.this;
            this.t = new Thread(this);
            this.t.start();
        }

        public final void stop() {
            this.t = null;
        }

        public final void run() {
            final Thread currentThread = Thread.currentThread();
            while (true) {
                try {
                    if (currentThread != this.t) {
                        break;
                    }
                    SocketClient.doFlush(this.client);
                    synchronized (this) {
                        // Because of this wait, a queued message may sit up to about 100 ms before
                        // it is written.
                        this.wait(100L);
                    }
                }
                catch (Exception ex) {
                    this.client.close();
                }
            }
        }
    }
}
