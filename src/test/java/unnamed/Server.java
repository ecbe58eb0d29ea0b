package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * The test's side of the game server link: a server on 127.0.0.1 that the game connects to through a server list
 * item's command, with SocketClient's frames (rolling keys from 6387476, scrambled, checksum first). It collects
 * the packets the game sends, and sends packets as the game server lays them out, each run through the game's
 * frames until PacketHandler has handled it.
 */
public class Server implements Runnable {
    /**
     * Both sides start their frame keys here and count up one per frame.
     */
    public static final int KEY = 6387476;
    private final ServerSocket listen;
    private Socket socket;
    private DataOutputStream out;
    /**
     * One below KEY because write increments it first, so the first frame sent uses KEY.
     */
    private int sendKey = KEY - 1;
    /**
     * Compared with the game client's received queue; send waits until that queue holds this many,
     * then clears it.
     */
    private int unread;   // packets written, not yet handled by the game
    private final Vector sent = new Vector();   // the game's packets not yet taken, byte[] each

    /**
     * The low 8 bits of the key inverted, as a signed byte: KEY % 256 is 20, 0xFF & ~20 is 235,
     * which is -21 as a byte.
     */
    static int mask(int key) {
        return (byte) (0xFF & ~(key % 256));
    }

    /** A frame's payload, its checksum checked (the game's frames and the server's are scrambled alike). */
    static byte[] readFrame(DataInputStream in, int key) throws IOException {
        // The length counts the checksum byte too; a length of 0 makes p's size -1 and throws.
        byte[] f = new byte[in.readShort()];
        in.readFully(f);
        int b = mask(key);
        byte[] p = new byte[f.length - 1];
        int sum = 0;
        for (int i = 0; i < p.length; i++) {
            // Undoes writeFrame: xor with b << 1, invert, then subtract b, all mod 256.
            p[i] = (byte) ((255 - ((f[i + 1] ^ (b << 1)) & 255) - b) & 255);
            // Signed bytes are summed; only the low 8 bits are compared, so the sign does not
            // matter.
            sum += p[i];
        }
        // The checksum byte comes first and is unscrambled the same way.
        assertEquals("checksum", sum & 255, (255 - ((f[0] ^ (b << 1)) & 255) - b) & 255);
        return p;
    }

    static void writeFrame(DataOutputStream out, int key, byte[] p, int checksumError) throws IOException {
        int b = mask(key);
        byte[] f = new byte[p.length + 1];
        // A nonzero checksumError makes a wrong checksum on purpose; 0 gives a good frame.
        int sum = checksumError;
        for (int i = 0; i < p.length; i++) {
            sum += p[i];
            // Add b, invert, xor with b << 1: with KEY (b = -21), a payload byte 0 goes out as
            // 194.
            f[i + 1] = (byte) (((255 - (((p[i] & 255) + b) & 255)) ^ (b << 1)) & 255);
        }
        f[0] = (byte) (((255 - (((sum & 255) + b) & 255)) ^ (b << 1)) & 255);
        out.writeShort(f.length);
        out.write(f);
        out.flush();
    }

    /** A packet to send: its type written. */
    public static DataReader packet(int type) {
        DataReader p = new DataReader();
        // The type first, as poll reads it back with readInt.
        p.writeInt(type);
        return p;
    }

    /** The game's server option run against this server: connected, the log-on packets read, no role list yet. */
    public static Server connect() throws Exception {
        Server s = new Server();
        // Set before the option, so the log-on packet carries them.
        GameCanvas.account = "alice";
        GameCanvas.password = "secret";
        // The host and the listener's own port, then 7 and tok as they stand.
        Phone.canvas().handleOption("n:127.0.0.1:" + s.listen.getLocalPort() + ":7:tok");
        // Waits at most 10 s (the listener's timeout), then throws.
        s.socket = s.listen.accept();
        s.out = new DataOutputStream(s.socket.getOutputStream());
        Thread t = new Thread(s);
        // A daemon, so a link left open cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        // The first packet the game sends on the link.
        s.expect(0x01000000);
        return s;
    }

    private Server() throws IOException {
        // Port 0 takes any free port; backlog 1 and loopback only, since the one game connection
        // comes from this process.
        listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        listen.setSoTimeout(10000);
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The key counts up one per frame, in step with the game's writer.
            for (int key = KEY; ; key++) {
                byte[] p = readFrame(in, key);
                synchronized (sent) {
                    sent.addElement(p);
                }
            }
        } catch (Throwable e) {
            // the link closed
        }
    }

    /** Frames until the game has sent a packet of this type; the packet, read past its type (the ones before it are dropped). */
    public DataReader expect(int type) throws Exception {
        // 300 frames of about 25 ms each give the game about 7.5 s.
        DataReader p = poll(type, 300);
        assertNotNull("the game sent no " + Integer.toHexString(type), p);
        return p;
    }

    /**
     * The game's next packet of this type within some frames, or null. The frames run about as fast as the game's
     * writer thread sends (every 100 ms at the most), and a last wait lets out what the frames sent.
     */
    public DataReader poll(int type, int frames) throws Exception {
        for (int i = 0; i <= frames; i++) {
            // The last pass runs no frame: it waits 150 ms and takes one more look.
            if (i == frames) {
                Thread.sleep(150);
            }
            synchronized (sent) {
                while (sent.size() > 0) {
                    DataReader p = new DataReader((byte[]) sent.elementAt(0));
                    // Packets of other types before the match are taken and dropped.
                    sent.removeElementAt(0);
                    if (p.readInt() == type) {
                        return p;
                    }
                }
            }
            if (i < frames) {
                Phone.frame();
                Thread.sleep(25);
            }
        }
        return null;
    }

    /** Sends a packet (flag 0: plain) and runs the game's frames until it has handled it (and those written before it). */
    public void send(DataReader p) throws Exception {
        write(p);
        SocketClient c = PacketHandler.client;
        // At most about 1 s for the client to receive all packets written since the last send.
        for (int i = 0; i < 500 && c.receivedMessages.size() < unread; i++) {
            Thread.sleep(2);
        }
        // Cleared even if the wait ran out; the frames below still run.
        unread = 0;
        for (int i = 0; i < 3; i++) {
            Phone.frame();
        }
    }

    /** Sends a packet that the game handles with the next one sent: they arrive in one frame. */
    public void write(DataReader p) throws Exception {
        byte[] b = p.toByteArray();
        // One leading byte of 0 before the packet: the plain flag.
        byte[] f = new byte[b.length + 1];
        System.arraycopy(b, 0, f, 1, b.length);
        writeFrame(out, ++sendKey, f, 0);
        unread++;
    }

    /** The role list (0x01001007) with one role, and the game's scene for it. */
    public void roleList(String name) throws Exception {
        DataReader w = packet(0x01001007);
        w.writeByte(1);
        // Role id 0, which enter's g:enter:0 then uses.
        w.writeByte(0);
        w.writeShort(0);
        String[] role = {name, "Lv1", "Green Town", "Light", "Mage", "", "0:0:00:"};
        for (int i = 0; i < role.length; i++) {
            w.writeString(role[i]);
        }
        send(w);
        assertEquals(11, GameCanvas.gameState);
    }

    public static int px(int col, int row) {
        // Half a 48 px tile across per column, less per row, shifted right by half the map's
        // width: px(5,5) = 0 + 288 = 288.
        return (48 * (col - row) >> 1) + (48 * ROWS >> 1);
    }

    public static int py(int col, int row) {
        // Half a 24 px tile down per column and per row, plus half a tile: py(5,5) = 120 + 12 =
        // 132.
        return (24 * (col + row) >> 1) + 12;
    }

    public static final int ROWS = 12;
    public static final long HERO = 7;

    /**
     * The game enters the world on map "m1" (12 x 12 cells of ground, 48 x 24 pixel tiles) with the hero (id 7, 100 hp,
     * 50 mp) at cell 5,5, as the game server answers the enter request: the map, its tiles and cells, then, when the
     * game has loaded it, an empty bag, its doors and NPCs (Elder at 3,2, a door to m2 at 9,5) and the hero.
     */
    public void enter() throws Exception {
        // g:enter:0 matches the role id 0 that roleList sends.
        Phone.canvas().handleOption("g:enter:0");   // the role menu's Enter the game
        Phone.canvas().handleOption("r:01000003:0");
        // The enter request must come before the map is sent.
        expect(0x01000003);
        map("m1", "Green Town", 5, 5);
        DataReader m = packet(0x06001004);   // an empty bag of 16 slots
        m.writeShort(16);
        for (int i = 0; i < 16; i++) {
            m.writeInt(0);
        }
        send(m);
        // The game's request once the map and bag are in; the doors, NPCs and hero answer it.
        expect(0x02000002);
        m = packet(0x02001008);
        m.writeString("m1");
        // Two entries follow: the door to m2 and the Elder.
        m.writeInt(2);
        m.writeString("m2");
        m.writeShort(9);
        m.writeShort(5);
        m.writeByte(0);
        m.writeByte(1);
        m.writeString("Elder");
        m.writeShort(3);
        m.writeShort(2);
        m.writeByte(2);
        m.writeByte(0);
        // Written, not sent: with the hero and his place they arrive together and are handled in
        // the same frames.
        write(m);
        hero(5, 5);
        assertEquals(4, GameCanvas.gameState);
    }

    static void block(DataReader to, DataReader data) {
        // Each block is an int length followed by its bytes.
        byte[] b = data.toByteArray();
        to.writeInt(b.length);
        for (int i = 0; i < b.length; i++) {
            to.writeByte(b[i]);
        }
    }

    /** Closes the link; the game sees it and goes back to the title menu. */
    public void close() throws Exception {
        // Closing the socket also ends the reader thread.
        socket.close();
        listen.close();
        // At most 300 frames of 5 ms for the game to drop its client.
        for (int i = 0; i < 300 && PacketHandler.client != null; i++) {
            Phone.frame();
            Thread.sleep(5);
        }
        assertTrue("the game is back at the title", PacketHandler.client == null);
    }

    /** A map of 12 x 12 cells of ground as the game server sends it (map, tiles, cells, layers), the hero at a cell. */
    public void map(String id, String name, int col, int row) throws Exception {
        DataReader h = new DataReader();
        h.writeShort(ROWS);
        h.writeShort(ROWS);
        h.writeShort(60);
        h.writeShort(60);
        DataReader m = packet(0x02001001);
        m.writeString(id);
        m.writeString(name);
        m.writeString("");
        m.writeInt(px(col, row));
        m.writeInt(py(col, row));
        m.writeByte(0);
        block(m, h);
        m.writeByte(2);
        m.writeByte(0);
        send(m);
        DataReader t = new DataReader();
        t.writeShort(2);
        t.writeShort(1);
        t.writeShort(426);
        m = packet(0x02001002);
        m.writeString(id);
        m.writeShort(1);
        block(m, t);
        send(m);
        DataReader c = new DataReader();
        c.writeShort(ROWS);
        c.writeShort(ROWS);
        c.writeByte(48);
        c.writeByte(24);
        c.writeByte(8);
        c.writeInt(0x336633);
        c.writeShort(0);
        for (int i = 1; i < 9; i++) {
            c.writeShort(-1);
        }
        // ROWS x ROWS entries: 144 cells, one short each, then one byte each.
        for (int i = 0; i < ROWS * ROWS; i++) {
            c.writeShort(0xC001);
        }
        for (int i = 0; i < ROWS * ROWS; i++) {
            c.writeByte(0);
        }
        m = packet(0x0200100A);
        m.writeString(id);
        block(m, c);
        send(m);
        m = packet(0x0200100B);
        m.writeInt(6);
        m.writeShort(0);
        m.writeShort(0);
        m.writeShort(0);
        send(m);
    }

    /** The hero (0x03001000: id 7, 100 hp, 50 mp), as the game server sends it when a map has loaded, and its place. */
    public void hero(int col, int row) throws Exception {
        DataReader m = packet(0x03001000);
        m.writeString("0:0:00:");
        m.writeInt(0);
        m.writeInt(100);
        m.writeLong(HERO);
        m.writeByte(0);
        m.writeByte(0);
        m.writeByte(1);
        m.writeByte(0);
        m.writeShort(1);
        m.writeString("Hero");
        m.writeInt(100);
        m.writeInt(50);
        m.writeInt(100);
        m.writeInt(50);
        m.writeByte(0);
        m.writeByte(4);
        m.writeByte(40);
        m.writeShort(1000);
        m.writeShort(0);
        m.writeBoolean(false);
        write(m);
        place(col, row);
    }

    /** The hero's place (0x03001001), as the game server sets it. */
    public void place(int col, int row) throws Exception {
        DataReader p = packet(0x03001001);
        p.writeInt(px(col, row));
        p.writeInt(py(col, row));
        send(p);
    }

    // who appears on the map (0x04001000): its kind, int id, short col, short row, name, look; then the kind's fields
    private static DataReader actor(int kind, int id, String name, int col, int row) {
        DataReader p = packet(0x04001000);
        p.writeByte(kind);
        p.writeInt(id);
        p.writeShort(col);
        p.writeShort(row);
        p.writeString(name);
        p.writeString("0:0:00:");
        return p;
    }

    /** An NPC at a cell (kind 1): then short level, byte step, boolean effect on death. */
    public void npc(int id, String name, int col, int row) throws Exception {
        DataReader p = actor(1, id, name, col, row);
        p.writeShort(1);
        p.writeByte(4);
        p.writeBoolean(false);
        send(p);
    }

    /**
     * Another player at a cell (kind 0): then byte camp, byte, byte career, byte, short level, byte type, 4 x short,
     * byte state, byte step, boolean hidden, description.
     */
    public void player(int id, String name, int col, int row) throws Exception {
        DataReader p = actor(0, id, name, col, row);
        p.writeInt(0);   // camp, -, career, -
        p.writeShort(1);
        p.writeByte(0);
        p.writeLong(0);   // 4 x short
        p.writeByte(0);
        p.writeByte(4);
        p.writeBoolean(false);
        p.writeString("Mage");
        send(p);
    }

    /** A monster "Slime" at a cell: an NPC, its type 0x04001008 (1: a monster), its hp 0x04001004 (30 of 30). */
    public Unit monster(int id, int col, int row) throws Exception {
        npc(id, "Slime", col, row);
        DataReader p = packet(0x04001008);
        // The type and hp packets carry the id as a long, while the actor packet wrote it as an
        // int.
        p.writeLong(id);
        p.writeByte(1);
        send(p);
        hp(id, 30, 30);
        return (Unit) ActorManager.findById(id);
    }

    /** An actor's hp (0x04001004), as the game server sends it to all on the map. */
    public void hp(long id, int hp, int maxHp) throws Exception {
        DataReader p = packet(0x04001004);
        p.writeLong(id);
        p.writeInt(hp);
        p.writeInt(maxHp);
        send(p);
    }

    /** An actor's state (0x04001005): 1 dead, 0 alive. */
    public void state(long id, int state) throws Exception {
        DataReader p = packet(0x04001005);
        p.writeLong(id);
        p.writeByte(state);
        send(p);
    }

    /** Back on each open page (the topmost first) until the game shows none. */
    public static void back() {
        // At most 9 closes, so a page that does not close cannot loop forever.
        for (int i = 0; i < 9 && Phone.canvas().getActiveScreen() != null; i++) {
            Phone.canvas().getActiveScreen().close();
        }
    }
}
