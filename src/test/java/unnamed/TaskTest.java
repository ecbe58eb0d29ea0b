/*
 * Checks two things. Talking to an NPC sends a request to the test server, and the server's reply
 * opens a talk page. Task packets from the server add, update and remove rows of the task list.
 * Each test must first connect a Server, send the role list and enter the world, and it closes the
 * link in finally. The task tests also close their open page first. Rows are read from the tkList
 * screen by item name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 8, NPCs and tasks: talking to an NPC opens the talk page; task packets change the task list (task.xml). */
@RunWith(Phone.class)
public class TaskTest {
    // 0x0B000008: id, name, description, string, byte state, byte goals, goals x (text, byte done, byte of, codes)
    private static DataReader task(String id, String name, String text) {
        // Writes one goal, "Slimes", with 0 of 2 done, which the list shows under the task's text
        // as "Slimes:0/2".
        DataReader p = Server.packet(0x0B000008);
        p.writeString(id);
        p.writeString(name);
        p.writeString(text);
        p.writeString("");
        p.writeByte(1);
        p.writeByte(1);
        p.writeString("Slimes");
        p.writeByte(0);
        p.writeByte(2);
        p.writeString("3,3;m1");
        return p;
    }

    /**
     * Row i is the item named "t" + i, read as caption|value; an unused row reads "|null".
     */
    private static String line(int i) {
        UiItem t = (UiItem) Phone.canvas().findScreenById("tkList").findByName("t" + i);
        return t.caption + "|" + t.value;
    }

    @Test
    public void fireOnAnNpcAsksTheServerAndItsAnswerOpensTheTalkPage() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            s.npc(20, "Elder", 6, 5);   // beside the hero
            Phone.key(Canvas.KEY_NUM0);   // the next one on the screen
            Phone.key(Phone.canvas().getKeyCode(Canvas.FIRE));
            // Fire on the focused NPC sends 0x0C000007 carrying the NPC's id as a long.
            assertEquals(20, s.expect(0x0C000007).readLong());

            DataReader p = Server.packet(0x0C00100A);
            // The backquote splits the text into pages: each g:talks shows the next one, and after
            // the last the page closes.
            p.writeString("Welcome, Hero.`The forest lies east.");
            s.send(p);
            GameCanvas c = Phone.canvas();
            assertEquals("talk", c.getActiveScreen().name);
            assertEquals("Welcome, Hero.", c.getActiveScreen().findByName("tals").caption);
            c.handleOption("g:talks");   // Next
            assertEquals("The forest lies east.", c.getActiveScreen().findByName("tals").caption);
            c.handleOption("g:talks");
            assertNull(c.getActiveScreen());
        } finally {
            s.close();
        }
    }

    @Test
    public void taskAddUpdateAndRemovePacketsChangeTheTaskList() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            GameCanvas c = Phone.canvas();
            c.handleOption("g:pop:/xml/task.xml");   // the main menu's Tasks
            s.send(task("t1", "Meet the Elder", "The Elder waits."));
            s.send(task("t2", "Slime hunt", "Two Slimes."));
            assertEquals("Meet the Elder (In progress)|The Elder waits.\nSlimes:0/2", line(0));
            assertEquals("Slime hunt (In progress)|Two Slimes.\nSlimes:0/2", line(1));

            // The first update (byte 0) replaces t2's text; the second writes 2 and 2, and the row
            // then reads Completed.
            DataReader p = Server.packet(0x0B00000A);   // t2's text, then its state: completed
            p.writeString("t2");
            p.writeByte(0);
            p.writeString("Back to the Elder.");
            s.send(p);
            p = Server.packet(0x0B00000A);
            p.writeString("t2");
            p.writeByte(2);
            p.writeByte(2);
            s.send(p);
            p = Server.packet(0x0B000009);
            p.writeString("t1");
            s.send(p);
            // Once t1 is removed, t2 moves up to row 0 and row 1 is left empty.
            assertEquals("Slime hunt (Completed)|Back to the Elder.\nSlimes:0/2", line(0));
            assertEquals("|null", line(1));
        } finally {
            // Closes the task page left open before the link closes.
            Server.back();
            s.close();
        }
    }

    @Test
    public void aGoalsCountShowsWhenTheListOpensAndPacketsForAnUnknownTaskChangeNothing() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            s.send(task("t2", "Slime hunt", "Two Slimes."));
            // This goal count arrives before the list is open, yet it shows as 1/2 once the list
            // opens.
            DataReader p = Server.packet(0x0B00000E);   // a Slime down: t2's goal, 1 done
            p.writeString("t2");
            p.writeString("Slimes");
            p.writeByte(1);
            s.send(p);
            // t9 was never added, so this update and the removal below leave t2 unchanged and add
            // no row.
            p = Server.packet(0x0B00000A);
            p.writeString("t9");
            p.writeByte(0);
            p.writeString("Not mine.");
            s.send(p);
            p = Server.packet(0x0B000009);
            p.writeString("t9");
            s.send(p);
            Phone.canvas().handleOption("g:pop:/xml/task.xml");
            assertEquals("Slime hunt (In progress)|Two Slimes.\nSlimes:1/2", line(0));
            assertEquals("|null", line(1));
        } finally {
            Server.back();
            s.close();
        }
    }
}
