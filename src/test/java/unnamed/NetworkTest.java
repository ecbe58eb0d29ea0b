/*
 * One test plays the game server on a loopback socket. A server list command makes the client
 * connect and send three frames: the server id, the logon and then 0x02000030. The server answers
 * with frames built by Server.writeFrame: a plain role list, a zlib-packed page and a frame with a
 * bad checksum. Each reply is checked after the client has queued it and a frame has run. The bad
 * checksum must close the link and return the game to the title menu with a message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game server link: SocketClient's frames, scrambling and checksum, packets in DataReader. */
@RunWith(Phone.class)
public class NetworkTest {
    /**
     * The first byte flags the body: 0 plain, 1 zlib-packed, as the replies below use it.
     */
    private static byte[] reply(int flag, byte[] packet) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(flag);
        b.write(packet, 0, packet.length);
        return b.toByteArray();
    }

    /**
     * The output buffer is the input length plus 64; copyOf cuts it to the count deflate returns.
     * This holds for the short pages here, not for input that would not fit.
     */
    private static byte[] zlib(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        byte[] out = new byte[data.length + 64];
        return java.util.Arrays.copyOf(out, d.deflate(out));
    }

    /**
     * The page's UTF-8 bytes follow the id with no length before them, so the page runs to the end
     * of the packet.
     */
    private static byte[] page(String xml) throws Exception {
        DataReader w = new DataReader();
        w.writeInt(0x01001004);
        byte[] b = xml.getBytes("UTF-8");
        for (int i = 0; i < b.length; i++) {
            w.writeByte(b[i]);
        }
        return w.toByteArray();
    }

    /**
     * Waits at most 500 × 10 ms, about 5 s, and stops early once the client has closed.
     */
    private static void waitFor(SocketClient c, int messages) throws Exception {
        for (int i = 0; i < 500 && c.receivedMessages.size() < messages && !c.isClosed(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void serverOptionConnectsSendsLogonAndReadsRepliesUntilABadChecksum() throws Exception {
        GameCanvas c = Phone.canvas();
        GameCanvas.account = "alice";   // as the logon command leaves them
        GameCanvas.password = "secret";
        // Port 0 takes any free port, with a backlog of one, on loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        try {
            // The command carries host, port, a server id and a token; the id 7 is what the first
            // frame must carry.
            c.handleOption("n:127.0.0.1:" + server.getLocalPort() + ":7:tok");   // a server list item's command
            Socket s = server.accept();
            s.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());

            // The second argument goes up by one with each frame, and the replies reuse the same
            // values in the same order.
            DataReader p = new DataReader(Server.readFrame(in, 6387476));
            assertEquals(0x01000011, p.readInt());
            assertEquals("7", p.readString());
            p = new DataReader(Server.readFrame(in, 6387477));
            assertEquals(0x01000000, p.readInt());
            assertEquals("1.0|alice|secret", p.readString() + "|" + p.readString() + "|" + p.readString());
            assertEquals(0x02000030, new DataReader(Server.readFrame(in, 6387478)).readInt());

            // replies, which the game reads as it handles its packets: the role list (0x01001007) plain, ...
            SocketClient client = PacketHandler.client;
            DataReader w = new DataReader();
            w.writeInt(0x01001007);
            w.writeByte(1);
            w.writeByte(0);
            w.writeShort(0);
            String[] role = {"\u52c7\u8005", "Lv1", "Green Town", "0", "Mage", "", "0:0:00:"};
            for (int i = 0; i < role.length; i++) {
                w.writeString(role[i]);
            }
            // The last argument 0 gives a correct checksum, and the 1 used for the third reply
            // gives a wrong one.
            Server.writeFrame(out, 6387476, reply(0, w.toByteArray()), 0);
            waitFor(client, 1);
            // The log is emptied so that the check for exceptions sees only what handling this
            // reply printed.
            Phone.log.setLength(0);
            Phone.frame();
            Phone.frame();   // painted
            // State 11 is the role list screen, filled from the packet's first role name.
            assertEquals(11, GameCanvas.gameState);
            assertEquals("\u52c7\u8005", c.formTable[0][0]);
            assertTrue(Phone.log.toString(), Phone.log.indexOf("xception") < 0);
            // ... a screen page (0x01001004) packed
            Server.writeFrame(out, 6387477, reply(1, zlib(page("<form nm='packed'><a>x</a></form>"))), 0);
            waitFor(client, 1);
            Phone.frame();
            assertEquals("packed", c.getActiveScreen().name);

            // The test needs the wrong checksum to close the client before the page can be shown.
            Server.writeFrame(out, 6387478, reply(0, page("<form nm='bad'/>")), 1);
            waitFor(client, 1);
            assertTrue("a wrong checksum closes the connection", client.isClosed());
            Phone.frame();   // the game sees it: back to the title menu, with a message
            assertNull(PacketHandler.client);
            assertEquals(2, GameCanvas.gameState);
            assertEquals(GameUtil.strings[166], c.getActiveScreen().children[0].caption);
            s.close();
        } finally {
            server.close();
            // If a check failed midway, closing the client and running a frame leaves the game as
            // a dropped link would, so later tests start at the title menu.
            if (PacketHandler.client != null) {   // failed half way: leave the game as a dropped link does
                PacketHandler.client.close();
                Phone.frame();
            }
        }
    }
}
