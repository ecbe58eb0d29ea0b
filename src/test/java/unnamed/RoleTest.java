/*
 * Checks the role wheel that the role list packet fills, and the role creation screen. roles()
 * builds the role list packet with ids 5, 6 and so on. key() presses and releases a key by its
 * game action. fire() presses FIRE on the slot in front and reports what opened. It then closes
 * that screen so the next step starts from the wheel. The canvas and the game state are shared, so
 * each test closes what it opened in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 5, roles: the role list packet fills the role wheel (scene 11); createRole.xml sends its choices. */
@RunWith(Phone.class)
public class RoleTest {
    private static void key(int action) {
        Phone.key(Phone.canvas().getKeyCode(action));
    }

    // the role list (0x01001007): byte n, n x (byte role id, short model, name, level, map, camp, career, "", look)
    private static DataReader roles(String[] names) {
        // Count byte, then for each role its id, a short and seven strings.
        DataReader p = Server.packet(0x01001007);
        p.writeByte(names.length);
        for (int i = 0; i < names.length; i++) {
            p.writeByte(5 + i);
            p.writeShort(0);
            String[] role = {names[i], "Lv" + (i + 1), "Green Town", "Light", "Mage", "", "0:0:00:"};
            for (int j = 0; j < role.length; j++) {
                p.writeString(role[j]);
            }
        }
        return p;
    }

    // fire on the wheel's slot in front: the role menu's Enter command, or the page it opened
    private static String fire() {
        key(Canvas.FIRE);
        Form2 f = Phone.canvas().getActiveScreen();
        // A role slot opens roleMenu, whose first child carries the enter command; the empty slot
        // opens a page, reported by its name.
        String opened = "roleMenu".equals(f.name) ? ((UiItem) f.children[0]).command : f.name;
        // Closing the screen returns input to the wheel before the next key.
        Phone.canvas().handle((Form2) null);
        return opened;
    }

    @Test
    public void roleListPacketFillsTheWheelAndEachRoleEntersByItsId() throws Exception {
        Server s = Server.connect();
        try {
            s.send(roles(new String[] {"Ann", "Bob"}));
            GameCanvas c = Phone.canvas();
            assertEquals(11, GameCanvas.gameState);
            StringBuffer seen = new StringBuffer();
            // Three turns cover both roles and the extra empty slot that follows them.
            for (int i = 0; i < 3; i++) {
                // The empty slot has no name in formTable, hence "null" before createRole.
                seen.append(c.formTable[c.selectedSlot][0]).append(' ').append(fire()).append(", ");
                key(Canvas.RIGHT);   // the wheel turns to the next slot
                // Frames let the wheel's turn finish before the next fire.
                for (int j = 0; j < 4; j++) {
                    Phone.frame();
                }
            }
            assertEquals("Ann g:enter:5, Bob g:enter:6, null createRole, ", seen.toString());
        } finally {
            s.close();
        }
    }

    @Test
    public void newAccountCreatesARoleWithTheChosenNameClassAndCamp() throws Exception {
        Server s = Server.connect();
        try {
            // With no roles, the slot in front is the empty one, and FIRE opens createRole.
            s.send(roles(new String[0]));
            assertEquals(11, GameCanvas.gameState);
            key(Canvas.FIRE);
            Form2 f = Phone.canvas().getActiveScreen();
            assertEquals("createRole", f.name);
            String name = ((ChoiceItem) f.findByName("rolenm")).selectedValue;
            assertTrue(name, name.matches("[0-9a-z]{7}"));   // a random name to start with
            key(Canvas.DOWN);
            key(Canvas.DOWN);
            key(Canvas.RIGHT);
            key(Canvas.RIGHT);   // Class: Archer
            key(Canvas.DOWN);
            key(Canvas.RIGHT);   // Camp: Shadow
            ((UiItem) f.findByName("sub")).fire();
            // The sent string is the name, then 2 and 1, matching the two RIGHT presses on the
            // class and the one on the camp.
            assertEquals(name + ":2:1", s.expect(0x01000002).readString());
            assertEquals(name, PacketHandler.getHero().userName);
        } finally {
            // Closes createRole even when an assert fails, so later tests start at the wheel.
            Phone.canvas().handle((Form2) null);
            s.close();
        }
    }

    @Test
    public void createWithoutANameSaysSoAndSendsNothing() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            // Turns past the single role to the empty slot, then waits four frames for the turn to
            // finish.
            key(Canvas.RIGHT);
            for (int j = 0; j < 4; j++) {
                Phone.frame();
            }
            key(Canvas.FIRE);
            Form2 f = Phone.canvas().getActiveScreen();
            ((ChoiceItem) f.findByName("rolenm")).setText("");   // the name cleared in its editor
            ((UiItem) f.findByName("sub")).fire();
            // Waits a short time for a create packet and gets none.
            assertNull(s.poll(0x01000002, 20));
            assertEquals("Enter a name", f.message);
        } finally {
            Phone.canvas().handle((Form2) null);
            s.close();
        }
    }
}
