package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 6 and 7, the world and travel: who stands on the map and moves, the hero's walk, doors, finding an NPC, the world picture. */
@RunWith(Phone.class)
public class WorldTest {
    /**
     * Column and row as "col,row", the form every assertion in this class compares against.
     */
    private static String cell(Actor a) {
        return a.cellX + "," + a.cellY;
    }

    // holds a direction key until the hero has left its cell or a page opens
    private static void walk(int action) throws Exception {
        GameCanvas c = Phone.canvas();
        Hero h = PacketHandler.getHero();
        String from = cell(h);
        c.keyPressed(c.getKeyCode(action));
        // At most 40 frames 20 ms apart. The loop stops as soon as the cell changes or a page
        // opens, so a held key moves the hero one cell only, or stops on the door or stop page.
        for (int i = 0; i < 40 && from.equals(cell(h)) && c.getActiveScreen() == null; i++) {
            Phone.frame();
            Thread.sleep(20);
        }
        // The key is released even when nothing moved, so it is never left down for the next test.
        c.keyReleased(c.getKeyCode(action));
        Phone.frame();
    }

    // frames until the actor stands at the cell (or some time has gone)
    private static String reach(Actor a, String to) throws Exception {
        // At most 300 frames 5 ms apart. It returns the cell reached rather than throwing, so a
        // timeout shows as a mismatch in the caller's assertion.
        for (int i = 0; i < 300 && !to.equals(cell(a)); i++) {
            Phone.frame();
            Thread.sleep(5);
        }
        return cell(a);
    }

    /**
     * Two shorts, x then y in map pixels, matching the hero's x and y rather than its cell.
     */
    private static String sentPlace(DataReader move) throws Exception {
        return move.readShort() + "," + move.readShort();
    }

    // the item of a page with this caption
    @Test
    public void enteringPlacesTheHeroAnNpcAndAPlayerWhoseMovePacketMovesIt() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            s.npc(20, "Elder", 3, 2);
            s.player(30, "Bob", 7, 4);
            Hero h = PacketHandler.getHero();
            Actor bob = ActorManager.findById(30);
            // One assertion for all three actors, so a failure shows every name and cell at once.
            assertEquals("Hero 5,5, Elder 3,2, Bob 7,4", h.userName + " " + cell(h) + ", "
                    + ActorManager.findByName("Elder").userName + " " + cell(ActorManager.findById(20)) + ", "
                    + bob.userName + " " + cell(bob));

            DataReader p = Server.packet(0x04001002);   // Bob moves: long id, int x, int y (map pixels)
            p.writeLong(30);
            p.writeInt(Server.px(7, 7));
            p.writeInt(Server.py(7, 7));
            s.send(p);
            assertEquals("7,7", reach(bob, "7,7"));
        } finally {
            s.close();
        }
    }

    @Test
    public void heroWalksByKeysAndSendsItsPlace() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            Hero h = PacketHandler.getHero();
            // Drains a place packet sent on arrival, so the expect below takes the one sent by the
            // step.
            s.poll(0x03000000, 60);   // where it arrived, if it had not sent it before
            walk(Canvas.RIGHT);
            assertEquals("6,5", cell(h));
            assertEquals(h.x + "," + h.y, sentPlace(s.expect(0x03000000)));
        } finally {
            s.close();
        }
    }

    @Test
    public void lockedHeroDoesNotWalk() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            DataReader p = Server.packet(0x0300100D);   // locks: moving, acting, restricted, six more
            p.writeBoolean(true);
            for (int i = 0; i < 8; i++) {
                p.writeBoolean(false);
            }
            s.send(p);
            walk(Canvas.RIGHT);
            assertEquals("5,5", cell(PacketHandler.getHero()));
            assertEquals(GameUtil.strings[80], GameCanvas.bannerMessage);
        } finally {
            DataReader p = Server.packet(0x0300100D);   // unlocked again for the next test
            for (int i = 0; i < 9; i++) {
                p.writeBoolean(false);
            }
            s.send(p);
            s.close();
        }
    }

    // paths on the 12 x 12 map: none steps across its edge, cell 0,0 can be reached, a path from a cell to itself
    @Test
    public void pathsStepFromCellToNeighbouringCell() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            GameMap map = PacketHandler.getMap();
            // The sizes follow max(|dcol|, |drow|), with at least one entry: 3,0 to 2,11 is max(1,
            // 11) = 11, 1,1 to 0,0 is 1, and a cell to itself still gives 1.
            assertEquals("3,0 to 2,11", 11, map.findPath((byte) 0, 3, 0, 2, 11).size());
            assertEquals("1,1 to 0,0", 1, map.findPath((byte) 0, 1, 1, 0, 0).size());
            assertEquals("5,5 to 5,5", 1, map.findPath((byte) 0, 5, 5, 5, 5).size());
        } finally {
            s.close();
        }
    }

    // the view's buffer after a step right and down across its wrap: exactly the strips that came into view are drawn
    @Test
    public void aDiagonalScrollDrawsTheWholeNewStrips() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            ScrollBuffer b = PacketHandler.getMap().camera;
            int w = b.bufferWidth;
            int h = b.bufferHeight;
            b.dirty = true;
            b.scrollTo(0, 0);
            // The next scroll runs from x = w - 5 to w + 5, so it crosses the buffer's width,
            // where its columns wrap.
            b.scrollTo(w - 5, 0);
            // Reset to the whole buffer so the fill reaches every pixel whatever clip scrollTo
            // left.
            b.bufferGraphics.setClip(0, 0, w, h);
            // Magenta marks pixels the scroll did not touch; anything else afterwards was drawn by
            // it.
            b.bufferGraphics.setColor(0xFF00FF);
            b.bufferGraphics.fillRect(0, 0, w, h);
            b.scrollTo(w + 5, 10);
            int[] rgb = new int[w * h];
            b.buffer.getRGB(rgb, 0, w, 0, 0, w, h);
            int drawn = 0;
            for (int i = 0; i < rgb.length; i++) {
                // Masked to RGB, since getRGB also returns alpha.
                if ((rgb[i] & 0xFFFFFF) != 0xFF00FF) {
                    drawn++;
                }
            }
            // A move of 10 right and 10 down draws a 10-row strip (w * 10) and a 10-column strip
            // (10 * h), which share a 10 x 10 corner. For w = 100 and h = 80 that is 1000 + 800 -
            // 100 = 1700.
            assertEquals(w * 10 + 10 * h - 10 * 10, drawn);
        } finally {
            // Set in finally so the next test's view is redrawn rather than showing the magenta
            // fill.
            PacketHandler.getMap().camera.dirty = true;
            s.close();
        }
    }

    @Test
    public void doorsGoSendsTheDoorAndTheNewMapsPacketChangesTheMap() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            s.place(7, 5);
            walk(Canvas.RIGHT);   // onto the door's ground (m2 at 9,5)
            GameCanvas c = Phone.canvas();
            assertEquals("Go to m2?", c.getActiveScreen().children[0].caption);
            TeamTest.button(c.getActiveScreen(), "Go").fire();
            assertEquals("m2", s.expect(0x02000001).readString());

            s.map("m2", "Forest", 2, 2);
            s.expect(0x02000002);   // loaded: the hero, and the last loading frames
            s.hero(2, 2);
            // At most 20 frames; if the scene or the cell is not reached, the assertion below
            // shows both.
            for (int i = 0; i < 20 && (GameCanvas.gameState != 4 || !"2,2".equals(cell(PacketHandler.getHero()))); i++) {
                Phone.frame();
            }
            GameMap map = PacketHandler.getMap();
            assertEquals("m2 Forest, scene 4, 2,2", map.mapInfo.id + " " + map.mapInfo.name + ", scene "
                    + GameCanvas.gameState + ", " + cell(PacketHandler.getHero()));
        } finally {
            s.close();
        }
    }

    @Test
    public void doorsStaySendsNothingAndStepsTheHeroOffTheDoor() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            s.place(7, 5);
            walk(Canvas.RIGHT);
            GameCanvas c = Phone.canvas();
            TeamTest.button(c.getActiveScreen(), "Stay").fire();
            assertNull(s.poll(0x02000001, 50));
            assertNull("the door does not ask again", c.getActiveScreen());
            assertEquals("two cells off the door's ground", "6,3", cell(PacketHandler.getHero()));
        } finally {
            s.close();
        }
    }

    // the main menu's Map: the game asks for the map's overview (0x02000006) and shows it (0x02001005: id, int n +
    // short cols, short rows, a byte a cell) as scene 7
    private static void mapView(Server s) throws Exception {
        Phone.canvas().handleOption("g:lookCurSceneMap");
        assertEquals("m1", s.expect(0x02000006).readString());
        DataReader p = Server.packet(0x02001005);
        p.writeString("m1");
        // The int counts the two shorts (4 bytes) plus one byte a cell: with 12 rows, 4 + 144 =
        // 148.
        p.writeInt(4 + Server.ROWS * Server.ROWS);
        p.writeShort(Server.ROWS);
        p.writeShort(Server.ROWS);
        for (int i = 0; i < Server.ROWS * Server.ROWS; i++) {
            p.writeByte(0);
        }
        s.send(p);
        assertEquals(7, GameCanvas.gameState);
    }

    @Test
    public void findAnNpcsLinkWalksTheHeroToTheNpcsCell() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            mapView(s);
            GameCanvas c = Phone.canvas();
            c.handleOption("g:findPathNpc");   // the map's menu: Find an NPC
            TeamTest.button(c.getActiveScreen(), "3,2").fire();   // the Elder's row (col,row)
            assertNull(c.getActiveScreen());
            assertEquals(4, GameCanvas.gameState);
            assertEquals("3,2", reach(PacketHandler.getHero(), "3,2"));
        } finally {
            Phone.canvas().sceneRecords.removeAllElements();   // the map's overview asked again next time
            s.close();
        }
    }

    @Test
    public void aKeyOnThePathAsksAndStopEndsTheWalk() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            GameCanvas c = Phone.canvas();
            // The frame lets the path walk begin before the key, so the key lands on the path and
            // asks instead of stepping.
            c.handleOption("g:lookNpc:3,2");   // a Find an NPC link
            Phone.frame();
            walk(Canvas.RIGHT);
            assertEquals("stop", c.getActiveScreen().name);
            TeamTest.button(c.getActiveScreen(), "Stop walking the path").fire();
            assertNull(c.getActiveScreen());
            Hero h = PacketHandler.getHero();
            String stopped = cell(h);
            // After Stop, reach waits out its frames; the unchanged cell shows the walk did not go
            // on.
            assertEquals(stopped, reach(h, "3,2"));
        } finally {
            s.close();
        }
    }

    @Test
    public void worldPictureShowsTheMapsAndTravelsToAnother() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            DataReader w = new DataReader();   // short n, n x (id, name, byte type, short x, short y)
            w.writeShort(2);
            w.writeString("m1");
            w.writeString("Green Town");
            w.writeByte(1);
            // One int 0 stands for the two shorts x and y, both 0; the same holds at 278.
            w.writeInt(0);
            w.writeString("m2");
            w.writeString("Old Forest");
            w.writeByte(2);
            w.writeInt(0);
            DataReader p = Server.packet(0x02001004);
            Server.block(p, w);
            s.send(p);
            assertEquals(6, GameCanvas.gameState);
            TeamTest.button(Phone.canvas().getActiveScreen(), "Old Forest  " + GameUtil.strings[126]).fire();
            assertEquals("m2", s.expect(0x02000005).readString());
        } finally {
            // Back to scene 4 whatever the test reached, so later tests do not start on the world
            // picture.
            Phone.canvas().changeState((byte) 4);
            Server.back();
            s.close();
        }
    }
}
