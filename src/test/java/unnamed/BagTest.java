package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10, bag and items: the bag packet, the bag page (/xml/bag.xml), using an item and the answers. */
@RunWith(Phone.class)
public class BagTest {
    /**
     * The canvas gives the key code for the FIRE action, which differs from phone to phone.
     */
    private static final int FIRE = Phone.canvas().getKeyCode(Canvas.FIRE);

    // an item as the game server lays it out: count, key, name, colour, icon, menu, type, function, cooldown group,
    // cooldown s, use s
    private static void item(DataReader p, int count, String key, int useSeconds) {
        // The key is written twice: as the item's key and again as its cooldown group. The
        // cooldown is 2 s.
        p.writeInt(count);
        p.writeString(key);
        p.writeString("Potion");
        p.writeString("ffffff");
        p.writeShort(1);
        p.writeByte(1);
        p.writeByte(1);
        p.writeByte(1);
        p.writeString(key);
        p.writeShort(2);
        p.writeByte(useSeconds);
    }

    // the world entered, the equipment slots (0x0600100B) and a bag (0x06001004) of 2 slots: 3 of the item, then none
    private static void bag(Server s, String key, int useSeconds) throws Exception {
        s.roleList("Hero");
        s.enter();
        DataReader p = Server.packet(0x0600100B);
        // Twelve slots, each a name and a false flag.
        p.writeByte(12);
        for (int i = 0; i < 12; i++) {
            p.writeString("Slot " + i);
            p.writeBoolean(false);
        }
        s.send(p);
        p = Server.packet(0x06001004);
        p.writeShort(2);
        item(p, 3, key, useSeconds);
        // An empty slot is only its count, 0, with no further fields.
        p.writeInt(0);
        s.send(p);
    }

    // a slot of the open bag page as it shows: its name, colour, menu, type, function and count
    private static String slot(String name) {
        UiItem slot = (UiItem) Phone.canvas().getActiveScreen().findByName(name);
        // Slots are named "bag:slot". The value joins name, colour, icon, menu and type, as
        // "Potion:ffffff:1:1:1". An empty slot shows "::::" and 0.
        return slot.value + " " + slot.number;
    }

    // the bag page's slot chosen and its menu's first entry, Use
    private static void use(String slot) {
        // The first FIRE opens the slot's menu and the second picks its focused entry.
        Phone.canvas().handleOption("g:bag");
        Form2 f = Phone.canvas().getActiveScreen();
        f.setFocus(f.findByName(slot));
        Phone.key(FIRE);
        assertEquals("Use", Phone.canvas().getActiveScreen().focusedItem.caption);
        Phone.key(FIRE);
    }

    @Test
    public void bagPacketFillsTheBagAndAnItemUsedIsSentAndItsAnswerChangesItsCount() throws Exception {
        Server s = Server.connect();
        try {
            bag(s, "hp", 0);
            Phone.canvas().handleOption("g:bag");   // the main menu's Bag
            assertEquals("Potion:ffffff:1:1:1 3, :::: 0", slot("0:0") + ", " + slot("0:1"));
            use("0:0");
            assertEquals("0:0:" + Server.HERO, s.expect(0x06000001).readString());   // bag 0, slot 0, on the focus
            DataReader p = Server.packet(0x06001001);   // the slot's new count
            p.writeShort(0);
            item(p, 2, "hp", 0);
            s.send(p);
            assertEquals("Potion:ffffff:1:1:1 2", slot("0:0"));
        } finally {
            s.close();
        }
    }

    @Test
    public void theLastItemUsedEmptiesItsSlotWhichThenSendsNothing() throws Exception {
        Server s = Server.connect();
        try {
            bag(s, "hp", 0);
            use("0:1");
            // An empty slot sends nothing within the poll's wait.
            assertNull(s.poll(0x06000001, 20));
            use("0:0");
            s.expect(0x06000001);
            DataReader p = Server.packet(0x06001002);   // none left in the slot
            p.writeShort(0);
            s.send(p);
            assertEquals(":::: 0", slot("0:0"));
            // After the 0x06001002 packet the slot is empty, so this use sends nothing either.
            use("0:0");
            assertNull(s.poll(0x06000001, 20));
        } finally {
            s.close();
        }
    }

    @Test
    public void anItemWithAUseTimeIsSentWhenTheTimeIsUp() throws Exception {
        Server s = Server.connect();
        try {
            bag(s, "hp", 1);
            use("0:0");
            // With a use time of 1 s the hero first goes to state 12. The packet comes only after
            // that time.
            assertEquals(12, ((Actor) PacketHandler.getHero()).state);
            s.expect(0x06000001);
        } finally {
            s.close();
        }
    }

    @Test
    public void anItemOnAKeyIsUsedByNameAndNotAgainDuringItsCooldown() throws Exception {
        Server s = Server.connect();
        try {
            bag(s, "po_hppotion1B", 0);   // the default first key's item
            Phone.key(Canvas.KEY_NUM1);
            assertEquals("po_hppotion1B:" + Server.HERO, s.expect(0x0600002E).readString());
            Phone.key(Canvas.KEY_NUM1);
            // A second press within the 2 s cooldown sends nothing.
            assertNull(s.poll(0x0600002E, 30));
        } finally {
            s.close();
        }
    }

    @Test
    public void anItemOnAKeyWithNoTargetIsUsedOnTheHero() throws Exception {
        Server s = Server.connect();
        try {
            bag(s, "po_hppotion1B", 0);
            DataReader p = Server.packet(0x05001002);   // a hit by one the game has not seen: the hero stays in focus
            p.writeLong(99);
            p.writeLong(Server.HERO);
            s.send(p);
            // A hit from an unknown id leaves the hero in focus, so the key's item goes to the
            // hero.
            assertSame(PacketHandler.getHero(), ActorManager.focus);
            Phone.key(Canvas.KEY_NUM1);
            assertEquals("po_hppotion1B:" + Server.HERO, s.expect(0x0600002E).readString());
        } finally {
            s.close();
        }
    }
}
