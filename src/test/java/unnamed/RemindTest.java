/*
 * Checks that reminder packets fill the reminder list and that the list's buttons move through it
 * and remove entries. reminder() and removal() build the two packets the server sends, and shown()
 * reports the active screen after a frame, as its name, content caption and the ok item's value,
 * which holds the entry's index. latest() presses # to open the newest entry. The canvas is shared
 * across test classes, so the second test ends by removing every type it added.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 15, reminders: the reminder packets fill the list (reminds.xml); Next, Last and Delete move and remove. */
@RunWith(Phone.class)
public class RemindTest {
    // a reminder (0x1D001000) as the game server sends it, one a type (6: a timer); flag 1 shows it at once
    private static DataReader reminder(int type, String text, int flag) {
        // Layout: type byte, a short, a title, the text, a command, an extra long only for type 6,
        // the show-now flag and a button caption.
        DataReader p = Server.packet(0x1D001000);
        p.writeByte(type);
        p.writeShort(0);
        p.writeString("R");
        p.writeString(text);
        p.writeString("g:pop:/xml/task.xml");
        if (type == 6) {
            p.writeLong(90);
        }
        p.writeByte(flag);
        p.writeString("OK");
        return p;
    }

    /**
     * Takes back the reminder of one type; no text is needed because each type holds at most one
     * entry.
     */
    private static DataReader removal(int type) {
        DataReader p = Server.packet(0x1D001001);
        p.writeByte(type);
        return p;
    }

    // the reminder shown: its text and index, or none
    private static String shown(GameCanvas c) {
        Phone.frame();
        Form2 f = c.getActiveScreen();
        // A null active screen means no reminder is shown.
        return f == null ? "none" : f.name + ": " + f.findByName("content").caption + " " + ((UiItem) f.findByName("ok")).value;
    }

    private static String press(GameCanvas c, String button) {
        // Fires the button that TeamTest.button finds by that label on the active screen, then
        // reports what is shown.
        TeamTest.button(c.getActiveScreen(), button).fire();
        return shown(c);
    }

    private static String latest(GameCanvas c) {
        // The key is held for one frame before release so the game's frame sees it pressed.
        c.keyPressed(Canvas.KEY_POUND);   // # shows the latest reminder
        Phone.frame();
        c.keyReleased(Canvas.KEY_POUND);
        return shown(c);
    }

    @Test
    public void reminderPacketsFillTheListThatNextLastAndDeleteMoveAndRemove() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            GameCanvas c = Phone.canvas();
            s.send(reminder(1, "Mail from Bob", 0));
            s.send(reminder(2, "The Elder waits", 0));
            s.send(reminder(3, "A new skill", 0));
            // Three types give indexes 0 to 2, and # opens the newest one, index 2.
            assertEquals("reminds: A new skill 2", latest(c));
            // Next steps to the older entry: 2 goes to 1, then to 0.
            assertEquals("reminds: The Elder waits 1", press(c, "Next"));
            assertEquals("reminds: Mail from Bob 0", press(c, "Next"));
            assertEquals("reminds: The Elder waits 1", press(c, "Last"));
            // Delete removes index 1 and closes the screen. The remaining entries are renumbered,
            // so "A new skill" becomes index 1.
            assertEquals("none", press(c, "Delete"));
            assertEquals("reminds: A new skill 1", latest(c));
            assertEquals("reminds: Mail from Bob 0", press(c, "Next"));
            assertEquals("none", press(c, "Delete"));

            s.send(removal(3));   // the server takes back what is done
            // Cleared first so the check below sees only the banner set when # finds the list
            // empty.
            GameCanvas.bannerMessage = null;
            assertEquals("none", latest(c));
            assertEquals(GameUtil.strings[85], GameCanvas.bannerMessage);
        } finally {
            s.close();
        }
    }

    @Test
    public void oneReminderATypeTheTimerFirstUndeletableAndTheEndsDoNotMove() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            GameCanvas c = Phone.canvas();
            s.send(reminder(1, "Old mail", 0));
            s.send(reminder(1, "New mail", 0));
            s.send(reminder(6, "The boat leaves in {sec}", 0));
            assertEquals("reminds: New mail 1", latest(c));
            // Last at the newest entry and Next at index 0 both leave the same entry shown.
            assertEquals("reminds: New mail 1", press(c, "Last"));
            String timer = press(c, "Next");
            // The timer's text has {sec} filled in, so only its start is checked.
            assertTrue(timer, timer.startsWith("reminds: The boat leaves in 1\u5206"));
            assertEquals(timer, press(c, "Next"));
            assertEquals("none", press(c, "Delete"));
            // Delete closes the timer's screen but leaves the entry, so the list still shows New
            // mail at index 1.
            assertEquals("the timer stays", "reminds: New mail 1", latest(c));

            s.send(reminder(2, "Come now", 1));
            // Flag 1 opens the reminder at once, with no # press.
            assertEquals("reminds: Come now 2", shown(c));
            assertEquals("reminds: Come now 2", press(c, "Next"));
            // The canvas is shared by later tests, so every type added here is removed again.
            s.send(removal(1));
            s.send(removal(2));
            s.send(removal(6));
        } finally {
            s.close();
        }
    }
}
